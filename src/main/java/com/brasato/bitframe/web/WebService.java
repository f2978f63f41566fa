package com.brasato.bitframe.web;

/**
 * Handles a request from a program rather than a browser
 */
public abstract class WebService extends DynamicRequestHandler {
}
