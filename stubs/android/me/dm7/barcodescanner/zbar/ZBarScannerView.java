package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for ZBarScannerView of the barcode scanner library (me.dm7.barcodescanner:zbar), which
 * drives the camera and decodes QR codes with native ZBar. This one drives no camera and decodes
 * nothing: once started and on screen, it hands its result handler the code given by the system
 * property "wiser.scan.code". With no such setting nothing is ever scanned.
 */
public class ZBarScannerView extends FrameLayout {

    /** The system property that holds the code this stand-in "scans". */
    public static final String SCAN_CODE_PROPERTY = "wiser.scan.code";

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ResultHandler mResultHandler;
    private boolean mPreviewing;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        mPreviewing = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        });
    }

    public void stopCamera() {
        mPreviewing = false;
    }

    /** Like the library, the handler is dropped before it gets the one result. */
    private void scan() {
        String code = System.getProperty(SCAN_CODE_PROPERTY);
        if (!mPreviewing || mResultHandler == null || code == null || code.isEmpty() || !isAttachedToWindow()) {
            return;
        }
        ResultHandler handler = mResultHandler;
        mResultHandler = null;
        Result result = new Result();
        result.setContents(code);
        handler.handleResult(result);
    }
}
