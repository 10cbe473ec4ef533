package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Result of a SingleChoiceDialog.
 */
public interface SingleChoiceDialogListener
{
    void onDialog(int state, int which);
}
