package com.cmcm.picks.down.file;

/**
 * An item of a BaseQueueManager queue (a download is one).
 */
public abstract class BaseQueue implements java.io.Serializable {
}
