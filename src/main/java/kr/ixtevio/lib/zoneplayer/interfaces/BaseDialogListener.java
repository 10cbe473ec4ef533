package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Result of a PlayerDialog.
 */
public interface BaseDialogListener
{
    /**
     * @param dialogId one of the BaseInterface.DIALOG_* ids
     * @param index    the chosen item, where the dialog has one
     * @param button   1 positive, -1 the alternative button, any other value negative
     */
    void onDialog(int dialogId, int index, int button);
}
