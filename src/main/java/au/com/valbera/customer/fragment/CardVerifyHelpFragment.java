/*
 * Shows the verification-code help as a horizontally scrolling gallery of two images, and swaps
 * the tip text above it to match the image the user settles on. initRecyclerView builds the layout
 * manager, adapter and item list, and then adds a scroll listener. That listener shares the layout
 * manager with the adapter setup and uses it to find which image is fully in view once scrolling
 * stops. Each item is a GalleryPicHolder that shows one drawable resource id.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_card_help)
public class CardVerifyHelpFragment extends BaseFragment
{
    @ViewInject(R.id.txtHelpTip)
    private TextView txtHelpTip;

    @ViewInject(R.id.layout_top)
    private View                    toolBar;

    @ViewInject(R.id.rvHelps)
    private RecyclerView rvHelps;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.setMargin(getContext(), toolBar);
        initRecyclerView();
    }

    private void initRecyclerView()
    {
        rvHelps.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        // Horizontal orientation lays the help images side by side for swiping.
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvHelps.setLayoutManager(mLinearLayoutManager);
        GenericRecycleAdapter<Integer> mAdapter = new GenericRecycleAdapter<Integer>(getContext())
        {
            @Override
            public GenericViewHolder<Integer> onCreateViewHolder(ViewGroup parent, int viewType)
            {
                // Passing the parent with false attaches nothing, but it gives the view layout
                // params, so getLayoutParams below is not null.
                View view = LayoutInflater.from(CardVerifyHelpFragment.this.getContext()).inflate(R.layout.list_item_gallery_pic, parent,
                                                                      false);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Each image takes 80% of the screen width, so on a 1080 px screen an item is 864
                // px wide and part of the next one shows.
                layoutParams.width = (int) (Utils.getScreenWidth(CardVerifyHelpFragment.this.getContext()) * 0.8);
                return new GalleryPicHolder(view);
            }
        };
        // List position 0 holds get_code_help_2 and position 1 holds get_code_help_1. The scroll
        // listener pairs position 0 with the card_verify_help_1 text.
        List<Integer> list = new ArrayList<>();
        list.add(R.drawable.get_code_help_2);
        list.add(R.drawable.get_code_help_1);
        mAdapter.addItems(list);
        rvHelps.setAdapter(mAdapter);

        rvHelps.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // The tip changes only when a scroll has come to rest, not during the motion.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    // Position 1 fully visible selects the second tip. Position 0, and -1 when no
                    // item is fully visible, both fall back to the first tip.
                    if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() > 0)
                    {
                        txtHelpTip.setText(R.string.card_verify_help_2);
                    }
                    else
                    {
                        txtHelpTip.setText(R.string.card_verify_help_1);
                    }
                }
            }
        });
    }

    public class GalleryPicHolder extends GenericViewHolder<Integer>
    {
        /**
         * Holds the item's image view, and bindHolder puts the model's drawable resource id into
         * it.
         */
        ImageView view;

        public GalleryPicHolder(View itemView)
        {
            super(itemView);

            view = (ImageView) itemView.findViewById(R.id.ivPic);
        }

        @Override
        public void bindHolder(Integer model)
        {
            view.setImageResource(model);
        }
    }
}
