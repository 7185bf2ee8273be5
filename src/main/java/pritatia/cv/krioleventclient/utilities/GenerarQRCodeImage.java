/*
 * Renders a text string as a square QR code bitmap sized from the device's screen, shows it in the
 * given ImageView and returns it.
 */
package pritatia.cv.krioleventclient.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

public class GenerarQRCodeImage {
    private Context mContext;
    /**
     * The context must provide WINDOW_SERVICE, which qrCode uses to read the display size.
     */
    public GenerarQRCodeImage(Context ctx) {
        mContext = ctx;
    }

    public Bitmap qrCode(String codigo, ImageView imageView){
        Bitmap bitmap;
        QRGEncoder qrgEncoder;
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = manager.getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);

        int width = point.x;
        int height = point.y;

        int smallerDimension = width < height ? width : height;
        // Integer arithmetic: on a 1080x1920 screen the smaller side is 1080, times 3 is 3240, and
        // divided by 4 gives an 810-pixel square.
        smallerDimension = smallerDimension * 3/4;
        qrgEncoder = new QRGEncoder(codigo
                , null
                , QRGContents.Type.TEXT_TYPE
                , smallerDimension);
        // The library draws dark modules in the setColorWhite colour: black modules on white.
        qrgEncoder.setColorBlack(Color.WHITE);
        qrgEncoder.setColorWhite(Color.BLACK);
        bitmap = qrgEncoder.getBitmap();
        imageView.setImageBitmap(bitmap);
        return bitmap;
    }
}
