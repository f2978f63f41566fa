package com.brasato.bitframe.bitdoc.dao;

/**
 * A stored file of a record (superseded by Attachment)
 */
public abstract class Document extends DataModule {
}
