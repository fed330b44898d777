package eu.ralvara.common.model.templog;

/**
 * A container of temperature log views that can scroll one of them into sight.
 */
public interface TempLogFocusReqHandler
{
    enum TempLogViews { STATE, INTERVAL, FILTERS, RESULT, PDF }

    /**
     * Scrolls so that the view which (plus additionalOffset pixels) comes into sight.
     */
    void requestFocus(TempLogViews which, int additionalOffset);

    /**
     * Offset of the view which (plus additionalOffset) within this container.
     */
    int getScrollOffset(TempLogViews which, int additionalOffset);
}
