package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.Context;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.GalleryAdapter;
import pritatia.cv.krioleventclient.models.ImageModel;

/**
 * The photo gallery of a past event: GalleryAdapter (with its RecyclerTouchListener and
 * ClickListener) over the galeria_imagem layout.
 */
public class GalariaImagemAdapter extends GalleryAdapter {

    public GalariaImagemAdapter(Context context, List<ImageModel> images) {
        super(context, images);
    }

    @Override
    protected int layout() {
        return R.layout.galeria_imagem;
    }
}
