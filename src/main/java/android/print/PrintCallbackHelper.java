package android.print;

/**
 * Public subclasses of the print callbacks, declared in {@code android.print}
 * so that code outside this package can extend them.
 */
public class PrintCallbackHelper {
    /**
     * Abstract with no members of its own; subclasses override the inherited callbacks they need.
     */
    public static abstract class WriteResultCallbackProxy extends PrintDocumentAdapter.WriteResultCallback { }
    public static abstract class LayoutResultCallbackProxy extends PrintDocumentAdapter.LayoutResultCallback { }
}
