/*
 * Shows the images passed in the fragment's arguments as swipeable, zoomable full-screen pages.
 * The shared images field is read both by the pager's adapter and by displayMetaInfo. The adapter
 * builds each page as a PhotoView that Glide fills from the image's large URL. A page-change
 * listener keeps the counter and title in step with the visible page.
 */
package pritatia.cv.krioleventclient.utilities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.ImageModel;

/**
 * Full-screen slideshow of the "images" list (ImageModel, large size) in its arguments, opened at
 * "position".
 */
public class SlideshowDialogFragment extends DialogFragment {

    private ArrayList<ImageModel> images;
    private ViewPager viewPager;
    private TextView lblCount, lblTitle;

    /**
     * Returns a fragment with no arguments; the caller must set a bundle holding images and
     * position before it is shown, because onCreateView reads both.
     */
    public static SlideshowDialogFragment newInstance(Context context) {
        return new SlideshowDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so it is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_slider, container, false);
        viewPager = v.findViewById(R.id.viewpager);
        lblCount = v.findViewById(R.id.lbl_count);
        lblTitle = v.findViewById(R.id.title);

        images = (ArrayList<ImageModel>) getArguments().getSerializable("images");
        int selectedPosition = getArguments().getInt("position");

        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                displayMetaInfo(position);
            }
        });
        // The jump is made without animation. The listener fires only when the page actually
        // changes, so position 0 would never be reported; the explicit displayMetaInfo call covers
        // that case.
        viewPager.setCurrentItem(selectedPosition, false);
        displayMetaInfo(selectedPosition);
        return v;
    }

    private void displayMetaInfo(int position) {
        // For example, position 2 in a list of 5 shows "3 de 5".
        lblCount.setText((position + 1) + " de " + images.size());
        lblTitle.setText(images.get(position).getName());
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is inflated without attaching and then added by hand; the returned view
            // itself serves as the page key.
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.image_fullscreen_preview, container, false);
            PhotoView imageViewPreview = view.findViewById(R.id.image_preview);
            Glide.with(container.getContext()).load(images.get(position).getLarge()).into(imageViewPreview);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page key is the view itself, so an identity comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem added for this page.
            container.removeView((View) object);
        }
    }
}
