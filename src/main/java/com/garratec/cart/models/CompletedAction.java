package com.garratec.cart.models;

/**
 * One entry of the "data" array of get_pending_ads, decoded by Gson (the JSON keys are the field
 * names): an action of an ad that the user completed and whose ad is still to be redeemed.
 */
public class CompletedAction {

    private int ad_id;
    private int action_id;
}
