/*
 * Describes one selectable list entry by id, text, picture and layout, plus a map of display
 * values keyed by token name. createDummy builds a minimal entry. setTokens copies the given map
 * into a HashMap, so later changes to the caller's map do not reach the item, while getTokens
 * returns the stored map itself.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a list the driver chooses from (tours, vehicles, trailers, chat partners).
 */
public class ListItem implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String appState;
    private Serializable customViewModel;
    private String description;
    private String layoutRes;
    private String pictureUrl;
    private String uniqueId;
    private String state;
    private HashMap<String, String> tokens;

    /**
     * Item with only id, description and picture, e.g. a choice added to a list.
     */
    public static ListItem createDummy(String uniqueId, String description, String pictureUrl)
    {
        ListItem item = new ListItem();
        item.setUniqueId(uniqueId);
        item.setDescription(description);
        // The picture URL has no setter, so it is written directly here; createDummy is the only
        // place in this class that sets it.
        item.pictureUrl = pictureUrl;
        return item;
    }

    /**
     * Values the item's layout shows, by token name.
     */
    public Map<String, String> getTokens()
    {
        return tokens;
    }

    public void setTokens(Map<String, String> tokens)
    {
        // Copying also turns any Map implementation into the serializable HashMap this field
        // requires, and passing null clears the tokens.
        this.tokens = tokens != null ? new HashMap<>(tokens) : null;
    }
    public String getAppState()
    {
        return appState;
    }

    public void setAppState(String appState)
    {
        this.appState = appState;
    }

    public Serializable getCustomViewModel()
    {
        return customViewModel;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getLayoutRes()
    {
        return layoutRes;
    }

    public void setLayoutRes(String layoutRes)
    {
        this.layoutRes = layoutRes;
    }

    public String getPictureUrl()
    {
        return pictureUrl;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public void setState(String state)
    {
        this.state = state;
    }
}
