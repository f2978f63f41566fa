package com.brasato.bitframe.web;

/**
 * Handles a request that changes data
 */
public abstract class WebAction extends DynamicRequestHandler {
}
