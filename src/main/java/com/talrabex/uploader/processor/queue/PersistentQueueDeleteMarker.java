package com.talrabex.uploader.processor.queue;

import java.io.Serializable;

/**
 * Marker class used when doing deletes.
 */
public class PersistentQueueDeleteMarker implements Serializable
{
	/**
	 * Pinned so that serialized markers in the persisted queue file stay readable.
	 */
	public static final long serialVersionUID = 1l;
}
