package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for Result of the barcode scanner library (me.dm7.barcodescanner:zbar): the decoded
 * text that ZBarScannerView hands its result handler.
 */
public class Result {

    private String mContents;

    public String getContents() {
        return mContents;
    }

    public void setContents(String contents) {
        mContents = contents;
    }
}
