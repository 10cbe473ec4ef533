package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Result of the player's "more" bottom sheet.
 */
public interface BottomSheetListener
{
    void onBottomSheetListen(int type, int selectId);
}
