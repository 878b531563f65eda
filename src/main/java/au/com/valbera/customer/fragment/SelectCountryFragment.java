/*
 * Both tappable rows build the same event type and differ only in two fields: arg3 holds the
 * region's display label from string resources and arg4 its region code, so a subscriber can show
 * one and store the other.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.view.View;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

/**
 * Region picker. The choice is returned by posting a WHAT_SELECT_COUNTRY BaseEvent on the default EventBus,
 * and then the activity closes.
 */
@ContentView(R.layout.fragment_country_select)
public class SelectCountryFragment extends BaseFragment {


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Event(R.id.layoutAu)
    private void selectAustralia(View v){
        BaseEvent event = new BaseEvent(EventType.WHAT_SELECT_COUNTRY);
        event.arg3 = getString(R.string.user_register_region_au);
        // arg4 carries the region constant, while arg3 above is only the localized text.
        event.arg4 = Const.Region.REGION_AU;
        // The event is posted before finish is called on the hosting activity.
        EventBus.getDefault().post(event);
        getActivity().finish();
    }

    @Event(R.id.layoutCn)
    private void selectChina(View v){
        BaseEvent event = new BaseEvent(EventType.WHAT_SELECT_COUNTRY);
        event.arg3 = getString(R.string.user_register_region_cn);
        event.arg4 = Const.Region.REGION_CN;
        EventBus.getDefault().post(event);
        getActivity().finish();
    }
}
