package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Result of an EditTextDialog.
 */
public interface EditTextDialogListener
{
    void onDialog(int dialogId, String input);
}
