package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Reply about an asset, sent to the UI as a reply value.
 */
public class AssetResponse implements Serializable
{
    private static final long serialVersionUID = 1L;
}
