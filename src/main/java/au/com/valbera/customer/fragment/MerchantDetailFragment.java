/*
 * Shows one merchant's details, loaded from the link in the fragment's Action (arg3). While the
 * request runs the wrapper holds a loading view; on success the inflated root view replaces it and
 * the fields and picture banner are bound, and on failure a failed view is shown. From there the
 * user can go to payment, to a map activity, or to a phone call that first passes through runtime
 * permission handling.
 */
package au.com.valbera.customer.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import au.com.valbera.customer.MapsActivity;
import au.com.valbera.customer.QRCodeActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.MerchantInfo;
import au.com.valbera.customer.controller.MerchantController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.banner.CustomBanner;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_merchant_detail)
public class MerchantDetailFragment extends BaseFragment {

    private View mRootView;
    private MerchantInfo mMerchant;

    @ViewInject(R.id.cbPics)
    private CustomBanner cbPics;
    @ViewInject(R.id.ivBack)
    private View ivBack;
    @ViewInject(R.id.txtMchName)
    private TextView txtMchName;
    @ViewInject(R.id.txtMchAddress)
    private TextView txtMchAddress;
    @ViewInject(R.id.txtMchKind)
    private TextView txtMchKind;
    @ViewInject(R.id.txtMchTel)
    private TextView txtMchTel;
    @ViewInject(R.id.txtMchDistance)
    private TextView txtMchDistance;
    @ViewInject(R.id.txtMchOpeningHours)
    private TextView txtMchOpeningHours;
    @ViewInject(R.id.rbMchStar)
    private RatingBar rbMchStar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept aside rather than returned, so it can be put into the
        // wrapper only after the data arrives.
        mRootView =  super.onCreateView(inflater, container, savedInstanceState);
        ivBack.setAlpha(0.5f);

        Action action = (Action)getSerializable();
        // Starts as an empty MerchantInfo, so mMerchant is not null if a click handler runs before
        // the request returns.
        mMerchant = new MerchantInfo();

        getWrapper().addView(createLoadingView());
        getMerchantInfo(action.arg3);

        // The wrapper, not the root view, is what the fragment displays; its content changes from
        // loading to details or failure.
        return mWrapper;
    }

    private void getMerchantInfo(String merchantInfoLink){
        MerchantController.getInstance(getContext()).getMerchantInfo(merchantInfoLink, new IBaseCallback<MerchantInfo>() {
            @Override
            public void onSuccess(MerchantInfo data) {
                // The loaded data replaces the placeholder. The content view goes into the wrapper
                // before the status bar mode and the back button's margin are set.
                mMerchant = data;

                getWrapper().removeAllViews();
                getWrapper().addView(mRootView);
                StatusBarUtil.darkMode(getActivity(), false);
                StatusBarUtil.setMargin(getActivity(), ivBack);

                bindMerchantView();
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                getWrapper().removeAllViews();
                getWrapper().addView(createFailedView());
            }
        });
    }

    private void bindMerchantView(){
        txtMchName.setText(mMerchant.getName());
        txtMchAddress.setText(mMerchant.getAddress());
        txtMchKind.setText(mMerchant.getKind());
        txtMchTel.setText(mMerchant.getPhone());
        txtMchDistance.setText(mMerchant.getDistance());
        rbMchStar.setRating(mMerchant.getStar());
        // Joins the opening-hour lines with a newline after each, so ["Mon 9-5","Tue 9-5"] gives
        // "Mon 9-5\nTue 9-5\n". A null or empty list leaves the hours text as it is in the layout.
        String openings = "";
        if (mMerchant.getOpening() != null && !mMerchant.getOpening().isEmpty()){
            for (String s : mMerchant.getOpening()){
                openings += s + "\n";
            }
            txtMchOpeningHours.setText(openings);
        }
        bindBanner(mMerchant.getImages());
    }

    private void bindBanner(List<String> pics){
        // Pages advance every 4000 ms with a 200 ms scroll animation, one page per image URL in
        // pics.
        cbPics.startTurning(4000);
        cbPics.setScrollDuration(200);
        cbPics.setPages(new CustomBanner.ViewCreator<String>() {
            @Override
            public View createView(Context context, int position) {
                // createView builds an empty full-size image view, and updateUI then loads the URL
                // for that position into it.
                SimpleDraweeView imageView = new SimpleDraweeView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                return imageView ;
            }

            @Override
            public void updateUI(Context context, View view, int position, String data) {
                ImageUtil.getInstance(getContext()).loadImage(data, (SimpleDraweeView) view);
            }
        }, pics);
    }

    @Event(R.id.ivBack)
    private void back(View v){
        getActivity().finish();
    }

    @Event(R.id.llPayment)
    private void toPayment(View v){

        // A partner id that is empty or "0" counts as none, and the payment screen opens with the
        // merchant's "pay" link. Any other partner id opens the QR scanner activity with
        // action_type 0.
        if (TextUtils.isEmpty(mMerchant.getPartnerId()) || "0".equals(mMerchant.getPartnerId())){ // without partnerId
            Action action = new Action(FragmentFactory.FRAG_PAYMENT);
            action.arg3 = mMerchant.getLink("pay");
            startFragment(action, R.string.payment_to);
        }else { // with partnerId: open the scanner activity
            Intent intent = new Intent(getContext(), QRCodeActivity.class);
            intent.putExtra("action_type", 0);
            startActivity(intent);
        }
    }


    @Event(R.id.llGoogleMap)
    private void toGoogleMap(View v){
        Intent intent = new Intent(getContext(), MapsActivity.class);
        // The coordinates place the map marker, and the address is passed as its title.
        intent.putExtra("latitude", mMerchant.getLatitude());
        intent.putExtra("longitude", mMerchant.getLongitude());
        intent.putExtra("maker_title", mMerchant.getAddress());
        startActivity(intent);
    }

    @Event(R.id.txtMchTel)
    private void callPhone(View v){
        // The call is made directly only when setPermission returns true; otherwise
        // onPermissionGranted handles the answer.
        if (PermissionUtils.setPermission(getActivity() , PermissionUtils.permissionPhone, PermissionUtils.REQUESTCODE_CALL_PHONE)){
            callPhone();
        }
    }

    /**
     * Receives the answer to the phone permission request made in callPhone(View). A denial shows
     * a toast about the missing rights, and a grant continues to the call dialog.
     */
    @Override
    public void onPermissionGranted(String[] permissions, boolean isGranted) {
        if (!isGranted){
            PermissionUtils.showRightsToast(permissions, getActivity());
            return;
        }

        callPhone();
    }

    private void callPhone(){
        // Does nothing when there is no phone number. Otherwise a confirmation dialog shows the
        // number, and only confirming fires ACTION_CALL, which dials immediately rather than
        // opening the dialer.
        if (mMerchant == null || TextUtils.isEmpty(mMerchant.getPhone())) return;
        String tipMsg = Utils.format(getString(R.string.merchant_call_phone_tip), new String[]{mMerchant.getPhone()});
        UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, tipMsg, (dialog, which) -> {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + mMerchant.getPhone()));
                startActivity(intent);
        });
    }
}
