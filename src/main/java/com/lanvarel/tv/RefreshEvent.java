/*
 * Carries no data; posting an instance on the event bus tells listeners that favourites changed
 * and they should reload.
 */
package com.lanvarel.tv;

public class RefreshEvent {
}
