/*
 * Binds a list of ImageModel to view holders whose single ImageView is filled by Glide from each
 * image's medium URL, centre-cropped, with one drawable used both while loading and when loading
 * fails. Subclasses change the row layout by overriding layout(), and that layout must contain an
 * ImageView with id thumbnail. RecyclerTouchListener is a separate item touch listener a screen
 * adds to its RecyclerView: a GestureDetector decides between tap and long press, and the child
 * view under the touch gives the adapter position passed to ClickListener.
 */
package pritatia.cv.krioleventclient.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.ImageModel;

/**
 * A grid of photos (their medium size); taps reach the screen through RecyclerTouchListener.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyViewHolder> {

    /**
     * Held by reference; getItemCount reads its size each time, so changes to the caller's list
     * show after a notify.
     */
    private List<ImageModel> images;
    private Context mContext;

    /**
     * The context is used only to start Glide loads.
     */
    public GalleryAdapter(Context context, List<ImageModel> images) {
        this.mContext = context;
        this.images = images;
    }

    /** The layout of one photo: an ImageView "thumbnail". */
    protected int layout() {
        return R.layout.gallery_thumbnail;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // layout() is consulted for every new holder, so subclasses only replace the resource id.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layout(), parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ImageModel image = images.get(position);
        // The same drawable stands in while loading and when the medium URL fails to load.
        Glide.with(mContext).load(image.getMedium())
                .apply(new RequestOptions().centerCrop().placeholder(R.drawable.fundo_vibra).error(R.drawable.fundo_vibra))
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            // Looked up once per holder and reused on every rebind.
            thumbnail = view.findViewById(R.id.thumbnail);
        }
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /** Turns taps and long presses on the list's rows into ClickListener calls with the row's position. */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        /**
         * The listener passed here receives onClick for taps and onLongClick for long presses on
         * rows.
         */
        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report the up event of a single tap as
                    // handled, which is what onInterceptTouchEvent waits for before calling
                    // onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The row is found from the press location; a press over empty space calls
                    // nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Events are passed to the detector only while a row is under the finger; onClick
            // fires on the up event of a tap over that row.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Always false, so the RecyclerView keeps scrolling and its rows still get their
            // touches; clicks are observed, never consumed.
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
