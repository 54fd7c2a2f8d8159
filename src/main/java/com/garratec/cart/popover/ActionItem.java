package com.garratec.cart.popover;

/**
 * An item of a QuickAction's action list. The filter popover shows filter groups instead, so
 * no item is ever added and the type carries no data.
 */
public class ActionItem {
}
