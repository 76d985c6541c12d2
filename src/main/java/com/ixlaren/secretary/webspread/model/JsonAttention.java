/*
 * Two flags: the attention state and whether to show it.
 */
package com.ixlaren.secretary.webspread.model;

public class JsonAttention {
    public boolean isAttention;
    public boolean showAttention;
}
