package com.torlerel.android.util;

import com.torlerel.rt.core.fvdata.IFvData;

/**
 * Maps a value to its display text for StringPrinter's "M" placeholders.
 */
public interface IMapper {

    /**
     * @param key the mapping named by the placeholder
     * @param value the data value
     * @return the text, or null when not mapped
     */
    String map(String key, IFvData value);
}
