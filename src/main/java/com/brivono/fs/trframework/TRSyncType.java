package com.brivono.fs.trframework;

/** Full: upload activity and download credentials. Activity: upload only. */
public enum TRSyncType { TRSyncTypeFull, TRSyncTypeActivity }
