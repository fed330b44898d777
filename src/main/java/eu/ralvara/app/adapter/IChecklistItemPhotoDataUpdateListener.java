package eu.ralvara.app.adapter;

import java.util.List;

/**
 * Told the photo list of a checklist item each time a photo is added or removed.
 */
public interface IChecklistItemPhotoDataUpdateListener {
    void updatePhotoList(List<String> pictures);
}
