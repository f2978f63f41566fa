/*
 * Read-only view of a chat thread that exposes only its topic.
 */
package com.brasato.bitframe.bitdoc.web;

public interface DataConsoleMessageThread {

    String getTopic();

}
