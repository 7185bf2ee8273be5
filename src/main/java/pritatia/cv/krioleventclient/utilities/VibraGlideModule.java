/*
 * Replaces Glide's HTTP loader for URLs with one that first passes every image URL through
 * VolleySingleton.urlDoServidor, then hands the result to Glide's own HttpGlideUrlLoader. Caching,
 * decoding and the other builder options stay at Glide's defaults, because applyOptions sets
 * nothing.
 */
package pritatia.cv.krioleventclient.utilities;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Glide's module, declared in the manifest: pictures are fetched from the URL that
 * VolleySingleton.urlDoServidor gives, so they come from the same server as the app's requests.
 */
public class VibraGlideModule implements GlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // replace drops the loaders already registered for GlideUrl to InputStream, so this
        // becomes the only one.
        registry.replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
                final HttpGlideUrlLoader http = new HttpGlideUrlLoader();
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl url, int width, int height, @NonNull Options options) {
                        // When vibra.server is unset the URL is passed unchanged. When it is set,
                        // a URL whose path is /img/a.png is fetched from that base URL with
                        // /img/a.png appended, keeping any query.
                        return http.buildLoadData(new GlideUrl(VolleySingleton.urlDoServidor(url.toStringUrl())), width, height, options);
                    }

                    @Override
                    public boolean handles(@NonNull GlideUrl url) {
                        // Accepts every GlideUrl, so no image URL bypasses the rewrite.
                        return true;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }
}
