// Web-service stand-in: the in-memory state and the /api/... calls of the replacement for the app's
// web service. Seeded from seed.json (stores, zip codes, deals, gift cards, users, reviews); users,
// completed actions, proofs, cash, history, reviews, votes, pushes and mails then change in memory.
// Refusals carry the messages the app compares against.
package com.garratec.cart.server;

import com.garratec.cart.server.StandInServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ServiceState {

    /** A refusal: HTTP 400 with {"message": ...} (and any extra keys), as the service answers errors. */
    public static class Refusal extends RuntimeException {
        final int status;
        final JsonObject reply;

        Refusal(String message, Object... extra) {
            super(message);
            status = 400;
            reply = obj("message", message);
            JsonObject more = obj(extra);
            for (String key : more.keySet()) {
                reply.add(key, more.get(key));
            }
        }
    }

    public static class User {
        public String id, email, password, token, verifyCode, accountSource = "";
        public String firstName = "", lastName = "", birthdate = "", sex = "", zipCode = "", facebookId = "", paypalEmail = "";
        public String emailNotify = "1", phoneNotify = "0", nearbyNotify = "1", active = "1";
        public boolean verified, ratePrompted;
        public long earnedCents, pendingCents;
        public final Map<String, String> device = new LinkedHashMap<>();
        public final List<Completion> completions = new ArrayList<>();
        public final List<Proof> proofs = new ArrayList<>();
        public final List<JsonObject> history = new ArrayList<>();
    }

    /** A completed action; a non-instant one stays unsettled (pending cash) until a proof redeems its deal. */
    public static class Completion {
        public int actionId, adId;
        public String type, answers, created;
        public long cents;
        public boolean settled;
    }

    /** An uploaded proof of purchase: the receipt images and the deals it redeemed. */
    public static class Proof {
        public int id;
        public String created, barcodes;
        public List<Integer> adIds = new ArrayList<>();
        public List<byte[]> receipts = new ArrayList<>();
    }

    public static class Review {
        public int id, adId, actionId;
        public String userId, rating, heading, detail, imgProperty = "", created;
        public List<String> pictures = new ArrayList<>();
        public final Map<String, String> votes = new LinkedHashMap<>();
    }

    /** A mail the real service would send (verification link, reset code, offer link, gift card). */
    public static class Mail {
        public final String to, subject, text;

        Mail(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }
    }

    private final JsonObject mSeed;
    private final List<JsonObject> mStores = new ArrayList<>();
    private final List<JsonObject> mDeals = new ArrayList<>();
    private final List<JsonObject> mGiftCards = new ArrayList<>();
    private final List<User> mUsers = new ArrayList<>();
    private final List<Review> mReviews = new ArrayList<>();
    private final Map<String, byte[]> mUploads = new LinkedHashMap<>();
    /**
     * Each mail is only added to this list and never delivered, unlike the real service, which
     * sends it to the address. The verification link, reset code and gift card code can be read
     * back from here; `verificationLink` does this for the link.
     */
    public final List<Mail> outbox = new ArrayList<>();
    public final List<JsonObject> events = new ArrayList<>();
    public final List<JsonObject> pushes = new ArrayList<>();
    public final List<JsonObject> resetRequests = new ArrayList<>();
    private String mBase = "";
    private int mNextUserId, mNextReviewId, mNextProofId, mNextPushId, mNextRowId;

    public ServiceState(InputStream seed) {
        mSeed = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        addAll(mStores, "stores");
        addAll(mDeals, "deals");
        addAll(mGiftCards, "gift_cards");
        for (JsonElement e : mSeed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = str(o, "appuser_id");
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.firstName = str(o, "first_name");
            u.lastName = str(o, "last_name");
            u.zipCode = str(o, "zip_code");
            u.token = UUID.randomUUID().toString().replace("-", "");
            u.verified = true;
            u.earnedCents = cents(str(o, "bonus"));
            if (u.earnedCents > 0) {
                history(u, "credit", "Welcome bonus: " + money(u.earnedCents));
            }
            mUsers.add(u);
            mNextUserId = Math.max(mNextUserId, Integer.parseInt(u.id));
        }
        for (JsonElement e : mSeed.getAsJsonArray("reviews")) {
            JsonObject o = e.getAsJsonObject();
            Review rv = new Review();
            rv.id = o.get("review_id").getAsInt();
            rv.adId = o.get("ad_id").getAsInt();
            rv.actionId = o.get("action_id").getAsInt();
            rv.userId = str(o, "appuser_id");
            rv.rating = str(o, "rating");
            rv.heading = str(o, "review_heading");
            rv.detail = str(o, "review_detail");
            rv.created = str(o, "review_created");
            for (Map.Entry<String, JsonElement> vote : o.getAsJsonObject("votes").entrySet()) {
                rv.votes.put(vote.getKey(), vote.getValue().getAsString());
            }
            mReviews.add(rv);
            mNextReviewId = Math.max(mNextReviewId, rv.id);
        }
    }

    void setBaseUrl(String base) {
        mBase = base;
    }

    // ---------------------------------------------------------------- read by the tests and the start

    public synchronized User user(String email) {
        for (User u : mUsers) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The link of the last verification mail sent to the address, or null. */
    public synchronized String verificationLink(String email) {
        String link = null;
        for (Mail mail : outbox) {
            if (mail.to.equalsIgnoreCase(email) && mail.subject.startsWith("Verify")) {
                link = mail.text;
            }
        }
        return link;
    }

    public synchronized List<Review> reviews(int adId) {
        List<Review> list = new ArrayList<>();
        for (Review rv : mReviews) {
            if (rv.adId == adId) {
                list.add(rv);
            }
        }
        return list;
    }

    synchronized boolean verifyEmail(String code) {
        for (User u : mUsers) {
            if (code != null && code.equals(u.verifyCode)) {
                u.verified = true;
                return true;
            }
        }
        return false;
    }

    /** Publishes a new app release: what /api/appcheck answers from now on (latest version, message, forced). */
    public synchronized void publishApp(String version, String message, boolean forced) {
        mSeed.add("appcheck", obj("anv", version, "m", message, "fu", forced));
    }

    synchronized byte[] upload(String name) {
        return mUploads.get(name);
    }

    synchronized String firstName(String userId) {
        User u = byId(userId);
        return u == null ? null : u.firstName;
    }

    // ---------------------------------------------------------------- the calls

    synchronized JsonObject call(String route, Request r) {
        switch (route) {
            case "POST login": return login(r);
            case "POST fb_login": return fbLogin(r);
            case "POST register": return register(r);
            case "POST request_password_reset": return requestPasswordReset(r);
            case "POST resend_verification": return resendVerification(r);
            case "GET get_user": return getUser(r);
            case "POST update_user": return updateUser(r);
            case "POST logevent": return logEvent(r);
            case "POST update_user_location": return updateUserLocation(r);
            case "POST register_device": return registerDevice(r);
            case "POST link_facebook": return linkFacebook(r, true);
            case "POST unlink_facebook": return linkFacebook(r, false);
            case "GET get_coord_by_zipcode": return coordinates(r);
            case "GET appcheck": return mSeed.getAsJsonObject("appcheck").deepCopy();
            case "GET get_ads": return getAds(r);
            case "GET get_ad_info": return getAdInfo(r);
            case "GET get_pending_ads": return getPendingAds(r);
            case "GET get_redeemed_ads": return getRedeemedAds(r);
            case "GET get_parent_stores.json": return stores(r, true);
            case "GET get_child_stores.json": return stores(r, false);
            case "GET get_stores_by_ad": return storesByAd(r);
            case "GET get_push_nearby": return pushNearby(r);
            case "GET update_push_nearby": return logPushEvent(r);
            case "POST complete_action": return completeAction(r);
            case "POST complete_proof": return completeProof(r);
            case "POST email_offer": return emailOffer(r);
            case "POST user_cash.json": return userCash(r);
            case "GET user_history": return userHistory(r);
            case "PUT pay_user": return payUser(r);
            case "GET get_giftcard_offers": return giftCards(r);
            case "POST buy_giftcard.json": return buyGiftCard(r);
            case "POST post_review": return postReview(r);
            case "GET get_reviews_by_ad": return reviewsByAd(r);
            case "POST vote_review": return voteReview(r);
            case "GET get_my_review_by_ad": return myReview(r);
            default: throw new Refusal("unknown call.");
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject login(Request r) {
        String email = r.get("email"), password = r.get("password");
        if (empty(email) || empty(password)) {
            throw new Refusal("invalid email, password or facebook_id.");
        }
        User u = user(email.trim());
        if (u == null) {
            throw new Refusal("email does not exist");
        }
        if (!u.password.equals(password)) {
            throw new Refusal("invalid email, password or facebook_id.");
        }
        if (!u.verified) {
            throw new Refusal("account not verified.");
        }
        return success("user", userJson(u));
    }

    private JsonObject fbLogin(Request r) {
        String facebookId = r.get("facebook_id");
        if (empty(facebookId)) {
            throw new Refusal("invalid email, password or facebook_id.");
        }
        User u = byFacebookId(facebookId);
        if (u == null) {
            throw new Refusal("no user found using facebook_id.");
        }
        if (!u.verified) {
            throw new Refusal("account not verified.");
        }
        return success("user", userJson(u));
    }

    private JsonObject register(Request r) {
        String email = r.get("email") == null ? "" : r.get("email").trim();
        String password = r.get("password"), facebookId = r.get("facebook_id");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal("invalid email.");
        }
        if (empty(password)) {
            throw new Refusal("password required.");
        }
        if (user(email) != null || (!empty(facebookId) && byFacebookId(facebookId) != null)) {
            throw new Refusal("Account already exists.");
        }
        User u = new User();
        u.id = "" + (++mNextUserId);
        u.email = email;
        u.password = password;
        u.facebookId = empty(facebookId) ? "" : facebookId;
        u.accountSource = empty(r.get("account_source")) ? "" : r.get("account_source");
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.verifyCode = UUID.randomUUID().toString().replace("-", "");
        mUsers.add(u);
        outbox.add(new Mail(email, "Verify your e-mail address", mBase + "/verify?code=" + u.verifyCode));
        return success("user", userJson(u));
    }

    private JsonObject requestPasswordReset(Request r) {
        User u = r.get("email") == null ? null : user(r.get("email").trim());
        if (u == null) {
            throw new Refusal("user not found.");
        }
        String code = UUID.randomUUID().toString().substring(0, 8);
        resetRequests.add(obj("email", u.email, "code", code, "created", now()));
        outbox.add(new Mail(u.email, "Reset your password", "Your reset code: " + code));
        return success();
    }

    private JsonObject resendVerification(Request r) {
        User u = r.get("email") == null ? null : user(r.get("email").trim());
        if (u == null) {
            throw new Refusal("user not found.");
        }
        if (u.verified) {
            throw new Refusal("account already verified.");
        }
        outbox.add(new Mail(u.email, "Verify your e-mail address", mBase + "/verify?code=" + u.verifyCode));
        return success();
    }

    private JsonObject getUser(Request r) {
        User u = auth(r.get("token"));
        keep(u.device, r, "lat", "long", "app_version", "type", "google_token", "device_udid", "operating_system", "model");
        return success("user", userJson(u));
    }

    private JsonObject updateUser(Request r) {
        User u = auth(r.get("token"));
        u.firstName = or(r.get("first_name"), u.firstName);
        u.lastName = or(r.get("last_name"), u.lastName);
        u.birthdate = or(r.get("birthdate"), u.birthdate);
        u.sex = or(r.get("sex"), u.sex);
        u.zipCode = or(r.get("zip_code"), u.zipCode);
        u.paypalEmail = or(r.get("paypal_email"), u.paypalEmail);
        u.emailNotify = flag(r.get("email_notify_flag"), u.emailNotify);
        u.phoneNotify = flag(r.get("phone_notify_flag"), u.phoneNotify);
        u.nearbyNotify = flag(r.get("nearby_notify_flag"), u.nearbyNotify);
        return success("user", userJson(u));
    }

    private JsonObject logEvent(Request r) {
        User u = auth(r.get("token"));
        JsonObject event = obj("appuser_id", u.id, "created", now());
        for (String key : Arrays.asList("type", "object_id", "page", "tag_ids", "lat", "long")) {
            event.addProperty(key, or(r.get(key), ""));
        }
        events.add(event);
        return success();
    }

    private JsonObject updateUserLocation(Request r) {
        keep(auth(r.get("token")).device, r, "lat", "long", "push_token", "type");
        return success();
    }

    private JsonObject registerDevice(Request r) {
        keep(auth(r.get("token")).device, r, "device_udid", "google_token", "type", "model", "operating_system", "app_version", "lat", "long");
        return success();
    }

    private JsonObject linkFacebook(Request r, boolean link) {
        User u = auth(r.get("token"));
        String facebookId = r.get("facebook_id");
        if (link) {
            if (empty(facebookId)) {
                throw new Refusal("facebook_id required.");
            }
            User other = byFacebookId(facebookId);
            if (other != null && other != u) {
                throw new Refusal("facebook account is linked to another user.");
            }
        }
        u.facebookId = link ? facebookId : "";
        return success("user", userJson(u));
    }

    private JsonObject coordinates(Request r) {
        double[] point = zipPoint(r.get("zipcode"));
        if (point == null) {
            throw new Refusal("zipcode not found.");
        }
        return success("latitude", point[0], "longitude", point[1]);
    }

    // ---------------------------------------------------------------- deals

    private JsonObject getAds(Request r) {
        User u = auth(r.get("token"));
        double[] origin = origin(r);
        double maxMiles = number(r.get("miles"), 50);
        String parent = r.get("parent_store_id");
        List<String> tags = csv(r.get("tag_ids"));
        List<Object[]> found = new ArrayList<>();
        for (JsonObject deal : mDeals) {
            List<String> parents = strings(deal, "stores");
            if (!live(deal) || (!empty(parent) && !parents.contains(parent)) || !strings(deal, "tags").containsAll(tags)) {
                continue;
            }
            double miles = origin == null ? -1 : nearest(origin, empty(parent) ? parents : Collections.singletonList(parent));
            if (miles <= maxMiles) {
                found.add(new Object[] {deal, miles});
            }
        }
        found.sort(Comparator.comparingDouble(row -> (Double) row[1]));
        JsonArray ads = new JsonArray();
        for (Object[] row : found.subList(0, Math.min(found.size(), Math.max(0, (int) number(r.get("limit"), 100))))) {
            ads.add(dealJson((JsonObject) row[0], u, (Double) row[1]));
        }
        JsonObject reply = success("ads", ads, "rate_promote", ratePromote(u));
        if (mSeed.has("in_house")) {
            JsonObject inHouse = mSeed.getAsJsonObject("in_house").deepCopy();
            inHouse.addProperty("image", url(str(inHouse, "image")));
            reply.add("in_house", inHouse);
        }
        return reply;
    }

    private JsonObject getAdInfo(Request r) {
        User u = auth(r.get("token"));
        JsonObject deal = deal(r.get("ad_id"));
        if (deal == null) {
            throw new Refusal("ad not found.");
        }
        JsonObject ad = dealJson(deal, u, nearest(origin(r), strings(deal, "stores")));
        JsonArray barcodes = new JsonArray(), tags = new JsonArray();
        for (String code : strings(deal, "barcodes")) {
            barcodes.add(obj("barcode", code));
        }
        for (String tag : strings(deal, "tags")) {
            tags.add(obj("tag", Integer.parseInt(tag)));
        }
        return success("data", obj("ad", ad, "actions", ad.get("actions"), "barcodes", barcodes, "tags", tags,
                "offers", ad.get("offers"), "reviews", ad.get("reviews")));
    }

    /** Deals with completed actions still waiting for a proof, and those completions ("data"). */
    private JsonObject getPendingAds(Request r) {
        User u = auth(r.get("token"));
        JsonArray ads = new JsonArray(), data = new JsonArray();
        Set<Integer> seen = new HashSet<>();
        for (Completion c : u.completions) {
            if (c.settled) {
                continue;
            }
            data.add(obj("action_id", c.actionId, "ad_id", c.adId, "action_type", c.type, "offer_value", dollars(c.cents), "created", c.created));
            JsonObject deal = deal("" + c.adId);
            if (seen.add(c.adId)) {
                JsonArray barcodes = new JsonArray(), stores = new JsonArray();
                for (String code : strings(deal, "barcodes")) {
                    barcodes.add(obj("barcode", code));
                }
                for (String parent : strings(deal, "stores")) {
                    stores.add(obj("store_id", Integer.parseInt(parent), "store_name", storeName(parent)));
                }
                ads.add(obj("ad_id", c.adId, "title", str(deal, "title"), "total_offer_value", dollars(totalCents(deal)),
                        "barcodes", barcodes, "stores", stores));
            }
        }
        return success("ads", ads, "data", data);
    }

    private JsonObject getRedeemedAds(Request r) {
        User u = auth(r.get("token"));
        JsonArray groups = new JsonArray();
        for (int i = u.proofs.size() - 1; i >= 0; i--) {
            Proof proof = u.proofs.get(i);
            JsonArray ads = new JsonArray();
            for (int adId : proof.adIds) {
                JsonObject ad = dealJson(deal("" + adId), u, -1);
                ad.addProperty("proof_created", proof.created);
                ads.add(ad);
            }
            groups.add(obj("proof_id", proof.id, "created", proof.created, "ads", ads));
        }
        return success("ads", groups);
    }

    private JsonObject completeAction(Request r) {
        User u = auth(r.get("token"));
        JsonObject[] found = action(r.get("action_id"));
        if (found == null) {
            throw new Refusal("action not found.");
        }
        complete(u, found[0], found[1], r.get("answer_id"));
        return success("user", userJson(u));
    }

    /** Records the action and credits its value: earned at once when instant (validation "0"), else pending. */
    private void complete(User u, JsonObject deal, JsonObject action, String answers) {
        int actionId = action.get("action_id").getAsInt();
        if (completion(u, actionId) != null) {
            throw new Refusal("action already completed.");
        }
        String type = str(action, "action_type");
        if (type.equals("Review") && reviewOf(u, deal.get("ad_id").getAsInt()) == null) {
            throw new Refusal("please post your review first.");
        }
        if (type.equals("Survey")) {
            List<String> chosen = csv(answers), valid = new ArrayList<>();
            for (JsonElement answer : action.getAsJsonArray("answers")) {
                valid.add(str(answer.getAsJsonObject(), "answer_id"));
            }
            if (chosen.isEmpty() || !valid.containsAll(chosen) || (str(action, "survey_type").equals("0") && chosen.size() > 1)) {
                throw new Refusal("invalid answer.");
            }
        }
        Completion c = new Completion();
        c.actionId = actionId;
        c.adId = deal.get("ad_id").getAsInt();
        c.type = type;
        c.answers = or(answers, "");
        c.created = now();
        c.cents = cents(str(action, "offer_value"));
        c.settled = str(action, "validation").equals("0");
        u.completions.add(c);
        if (c.settled) {
            u.earnedCents += c.cents;
            history(u, "credit", type + " on " + str(deal, "title") + ": " + money(c.cents));
        } else {
            u.pendingCents += c.cents;
            history(u, "credit", type + " on " + str(deal, "title") + ": " + money(c.cents) + " pending until you redeem");
        }
    }

    /** Redeems each named pending deal whose barcode (or "m" + ad id when picked by hand) was sent. */
    private JsonObject completeProof(Request r) {
        User u = auth(r.get("token"));
        Proof proof = new Proof();
        for (Map.Entry<String, List<byte[]>> files : r.files.entrySet()) {
            if (files.getKey().startsWith("receipts")) {
                proof.receipts.addAll(files.getValue());
            }
        }
        if (proof.receipts.isEmpty()) {
            throw new Refusal("receipts required.");
        }
        List<String> codes = csv(r.get("barcodes"));
        for (String adId : csv(r.get("ad_id"))) {
            JsonObject deal = deal(adId);
            if (deal == null || proof.adIds.contains(deal.get("ad_id").getAsInt())) {
                continue;
            }
            boolean matched = codes.contains("m" + deal.get("ad_id").getAsInt());
            for (String code : strings(deal, "barcodes")) {
                matched |= codes.contains(code);
            }
            long sum = 0;
            for (Completion c : u.completions) {
                if (matched && !c.settled && c.adId == deal.get("ad_id").getAsInt()) {
                    c.settled = true;
                    sum += c.cents;
                }
            }
            if (sum > 0) {
                u.pendingCents -= sum;
                u.earnedCents += sum;
                proof.adIds.add(deal.get("ad_id").getAsInt());
                history(u, "credit", "Redeemed " + str(deal, "title") + ": " + money(sum));
            }
        }
        if (proof.adIds.isEmpty()) {
            throw new Refusal("no pending deals matched.");
        }
        proof.id = ++mNextProofId;
        proof.created = now();
        proof.barcodes = or(r.get("barcodes"), "");
        u.proofs.add(proof);
        JsonArray redeemed = new JsonArray();
        proof.adIds.forEach(redeemed::add);
        return success("ads", redeemed, "user", userJson(u));
    }

    private JsonObject emailOffer(Request r) {
        User u = auth(r.get("token"));
        for (JsonObject deal : mDeals) {
            for (JsonElement e : deal.getAsJsonArray("offers")) {
                JsonObject offer = e.getAsJsonObject();
                if (str(offer, "offer_id").equals(r.get("offer_id"))) {
                    outbox.add(new Mail(u.email, str(deal, "title") + ": " + str(offer, "text"),
                            str(offer, "text") + " at " + str(offer, "store_name") + " " + str(deal, "product_url")));
                    return success();
                }
            }
        }
        throw new Refusal("offer not found.");
    }

    // ---------------------------------------------------------------- stores and pushes

    private JsonObject stores(Request r, boolean parents) {
        auth(r.get("token"));
        List<Object[]> rows = nearby(origin(r), number(r.get("miles"), 50), null);
        JsonArray list = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (Object[] row : rows) {
            JsonObject store = (JsonObject) row[0];
            if (list.size() < number(r.get("limit"), 100) && (!parents || seen.add(str(store, "parent_store_id")))) {
                list.add(storeJson(store, (Double) row[1], parents));
            }
        }
        return success("gps", mSeed.getAsJsonObject("gps").deepCopy(), "stores", list);
    }

    private JsonObject storesByAd(Request r) {
        auth(r.get("token"));
        JsonObject deal = deal(r.get("ad_id"));
        if (deal == null) {
            throw new Refusal("ad not found.");
        }
        JsonArray list = new JsonArray();
        for (Object[] row : nearby(origin(r), number(r.get("miles"), 50), strings(deal, "stores"))) {
            list.add(storeJson((JsonObject) row[0], (Double) row[1], false));
        }
        return success("stores", list);
    }

    /** A push about a deal the store carries, sent when the device reports it is near that store. */
    private JsonObject pushNearby(Request r) {
        User u = auth(r.get("token"));
        String parent = null;
        for (JsonObject store : mStores) {
            if (str(store, "store_name").equalsIgnoreCase(or(r.get("store_name"), "").trim())) {
                parent = str(store, "parent_store_id");
            }
        }
        if (parent == null) {
            throw new Refusal("store not found.");
        }
        for (JsonObject deal : mDeals) {
            if (live(deal) && strings(deal, "stores").contains(parent)) {
                JsonObject push = obj("push_id", ++mNextPushId, "appuser_id", u.id, "ad_id", deal.get("ad_id").getAsInt(),
                        "store_name", r.get("store_name"), "lat", r.get("lat"), "long", r.get("long"),
                        "push_token", r.get("push_token"), "created", now(), "events", new JsonArray());
                pushes.add(push);
                return success("push_id", mNextPushId, "ad_id", deal.get("ad_id").getAsInt());
            }
        }
        throw new Refusal("no deals at this store.");
    }

    private JsonObject logPushEvent(Request r) {
        User u = auth(r.get("token"));
        for (JsonObject push : pushes) {
            if (str(push, "push_id").equals(r.get("push_id")) && str(push, "appuser_id").equals(u.id)) {
                JsonObject event = new JsonObject();
                for (String key : Arrays.asList("event_type", "ad_id", "lat", "long", "event_time")) {
                    event.addProperty(key, or(r.get(key), ""));
                }
                push.getAsJsonArray("events").add(event);
                return success();
            }
        }
        throw new Refusal("push not found.");
    }

    // ---------------------------------------------------------------- cash

    private JsonObject userCash(Request r) {
        User u = auth(r.get("session"));
        return success("data", obj("EarnedCash", u.earnedCents, "PendingCash", u.pendingCents));
    }

    private JsonObject userHistory(Request r) {
        User u = auth(r.get("token"));
        List<JsonObject> newest = new ArrayList<>(u.history);
        Collections.reverse(newest);
        return success("history", page(newest, r.get("offset"), r.get("limit")));
    }

    private JsonObject payUser(Request r) {
        User u = auth(r.get("token"));
        String email = or(r.get("paypal_email"), "").trim();
        long amount = cents(r.get("amount"));
        if (amount <= 0) {
            throw new Refusal("invalid amount.");
        }
        if (empty(email)) {
            throw new Refusal("paypal email required.");
        }
        if (amount > u.earnedCents) {
            throw new Refusal("amount is greater then user earned cash.", "user", userJson(u));
        }
        u.earnedCents -= amount;
        u.paypalEmail = email;
        history(u, "payment", "PayPal transfer to " + email + ": " + money(amount));
        return success("user", userJson(u));
    }

    private JsonObject giftCards(Request r) {
        auth(r.get("token"));
        List<JsonObject> cards = new ArrayList<>();
        for (JsonObject card : mGiftCards) {
            if (!str(card, "deleted").equals("1")) {
                JsonObject copy = card.deepCopy();
                copy.addProperty("image_url", url(str(card, "image_url")));
                JsonArray prices = new JsonArray();
                for (String usd : strings(card, "prices")) {
                    prices.add(obj("usd", Integer.parseInt(usd)));
                }
                copy.add("prices", prices);
                cards.add(copy);
            }
        }
        return success("offers", page(cards, r.get("offset"), r.get("limit")));
    }

    private JsonObject buyGiftCard(Request r) {
        User u = auth(r.get("token"));
        JsonObject card = null;
        for (JsonObject c : mGiftCards) {
            if (str(c, "offer_id").equals(r.get("offer_id")) && !str(c, "deleted").equals("1")) {
                card = c;
            }
        }
        if (card == null) {
            throw new Refusal("gift card not found.");
        }
        String price = or(r.get("price"), "").trim();
        if (!strings(card, "prices").contains(price)) {
            throw new Refusal("invalid price.");
        }
        if (empty(r.get("email"))) {
            throw new Refusal("email required.");
        }
        long cost = Integer.parseInt(price) * 100L;
        if (cost > u.earnedCents) {
            throw new Refusal("not enough earned cash.");
        }
        u.earnedCents -= cost;
        String to = or(r.get("first_name"), "") + " " + or(r.get("last_name"), "");
        history(u, "payment", str(card, "name") + " $" + price + " for " + to.trim() + ": " + money(cost));
        outbox.add(new Mail(r.get("email").trim(), str(card, "name") + " $" + price,
                or(r.get("message"), "") + " Code: " + UUID.randomUUID().toString().substring(0, 12).toUpperCase()));
        return success("user", userJson(u));
    }

    // ---------------------------------------------------------------- reviews

    /** Stores (or replaces) the user's review of the action's deal; complete_action then credits the Review action. */
    private JsonObject postReview(Request r) {
        User u = auth(r.get("token"));
        JsonObject[] found = action(r.get("action_id"));
        if (found == null || !str(found[1], "action_type").equals("Review")) {
            throw new Refusal("action not found.");
        }
        double rating = number(r.get("rating"), 0);
        if (rating < 1 || rating > 5) {
            throw new Refusal("invalid rating.");
        }
        int adId = found[0].get("ad_id").getAsInt();
        Review rv = reviewOf(u, adId);
        if (rv == null) {
            rv = new Review();
            rv.id = ++mNextReviewId;
            rv.adId = adId;
            rv.userId = u.id;
            mReviews.add(rv);
        }
        rv.actionId = found[1].get("action_id").getAsInt();
        rv.created = now();
        rv.rating = r.get("rating").trim();
        rv.heading = or(r.get("review_heading"), "");
        rv.detail = or(r.get("review_detail"), "");
        rv.imgProperty = or(r.get("img_property"), "");
        List<byte[]> pictures = r.files.get("review_picture");
        if (pictures != null) {
            rv.pictures = new ArrayList<>();
            for (byte[] picture : pictures) {
                String name = "review-" + rv.id + "-" + rv.pictures.size() + ".jpg";
                mUploads.put(name, picture);
                rv.pictures.add(name);
            }
        }
        return success("review", myReviewJson(rv));
    }

    private JsonObject reviewsByAd(Request r) {
        User u = auth(r.get("token"));
        JsonObject deal = deal(r.get("ad_id"));
        if (deal == null) {
            throw new Refusal("ad not found.");
        }
        List<Review> list = reviews(deal.get("ad_id").getAsInt());
        Comparator<Review> newest = Comparator.comparing((Review rv) -> rv.created).reversed();
        list.sort("newest".equals(r.get("sortby")) ? newest
                : Comparator.comparingLong((Review rv) -> -yesVotes(rv)).thenComparing(newest));
        List<JsonObject> rows = new ArrayList<>();
        for (Review rv : list) {
            rows.add(reviewJson(rv, deal, u));
        }
        return success("reviews", page(rows, r.get("start"), r.get("limit")));
    }

    private JsonObject voteReview(Request r) {
        User u = auth(r.get("token"));
        String vote = r.get("vote");
        if (!"yes".equals(vote) && !"no".equals(vote)) {
            throw new Refusal("invalid vote.");
        }
        for (Review rv : mReviews) {
            if (("" + rv.id).equals(r.get("review_id")) && (empty(r.get("ad_id")) || ("" + rv.adId).equals(r.get("ad_id")))) {
                rv.votes.put(u.id, vote);
                return success();
            }
        }
        throw new Refusal("review not found.");
    }

    private JsonObject myReview(Request r) {
        User u = auth(r.get("token"));
        Review rv = reviewOf(u, (int) number(r.get("ad_id"), -1));
        return rv == null ? success() : success("review", myReviewJson(rv));
    }

    // ---------------------------------------------------------------- JSON the app's parsers read

    /** UserProfile's fields; cash in dollars. An unverified account gets no token. */
    private JsonObject userJson(User u) {
        return obj("appuser_id", u.id, "email", u.email, "paypal_email", u.paypalEmail, "first_name", u.firstName,
                "last_name", u.lastName, "birthdate", u.birthdate, "sex", u.sex, "token", u.verified ? u.token : "",
                "zip_code", u.zipCode, "facebook_id", u.facebookId, "pending_cash", u.pendingCents / 100.0,
                "earned_cash", u.earnedCents / 100.0, "email_notify_flag", u.emailNotify, "phone_notify_flag", u.phoneNotify,
                "nearby_notify_flag", u.nearbyNotify, "active", u.active, "my_referral_id", "R" + u.id, "verified", u.verified);
    }

    /** DealDetail's fields, with this user's completed actions, the review summary and the distance in miles. */
    private JsonObject dealJson(JsonObject deal, User u, double miles) {
        int adId = deal.get("ad_id").getAsInt();
        JsonObject o = deal.deepCopy();
        o.remove("stores");
        o.addProperty("image", url(str(deal, "image")));
        o.addProperty("distance", miles < 0 || miles == Double.MAX_VALUE ? "" : String.format(Locale.US, "%.2f", miles));
        o.addProperty("total_offer_value", dollars(totalCents(deal)));
        JsonArray actions = new JsonArray();
        for (JsonElement e : deal.getAsJsonArray("actions")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            int actionId = a.get("action_id").getAsInt();
            a.addProperty("ad_id", "" + adId);
            a.addProperty("user_completed", completion(u, actionId) != null);
            for (String key : Arrays.asList("video_thumbnail", "fb_image")) {
                if (a.has(key)) {
                    a.addProperty(key, url(str(a, key)));
                }
            }
            if (a.has("answers")) {
                for (JsonElement answer : a.getAsJsonArray("answers")) {
                    answer.getAsJsonObject().addProperty("action_id", actionId);
                }
            }
            Review mine = reviewOf(u, adId);
            if (str(a, "action_type").equals("Review") && mine != null) {
                a.add("my_review", myReviewJson(mine));
            }
            actions.add(a);
        }
        o.add("actions", actions);
        List<Review> reviews = reviews(adId);
        double sum = 0;
        for (Review rv : reviews) {
            sum += number(rv.rating, 0);
        }
        o.add("reviews", obj("rating", String.format(Locale.US, "%.1f", reviews.isEmpty() ? 0 : sum / reviews.size()),
                "reviews", "" + reviews.size()));
        return o;
    }

    private JsonObject reviewJson(Review rv, JsonObject deal, User viewer) {
        User author = byId(rv.userId);
        JsonObject summary = dealJson(deal, null, -1).getAsJsonObject("reviews");
        String mine = rv.votes.get(viewer.id);
        String picture = rv.pictures.isEmpty() ? "" : mBase + "/uploads/" + rv.pictures.get(0);
        String profile = url("img/profile-" + rv.userId + ".png");
        return obj("review_id", "" + rv.id, "ad_id", "" + rv.adId, "ad_avg_rating", str(summary, "rating"),
                "ad_reviews_count", str(summary, "reviews"), "all_review_votes_count", "" + rv.votes.size(),
                "review_votes_count", "" + yesVotes(rv), "first_name", author == null ? "" : author.firstName,
                "product_id", str(deal, "product_id"), "review_created", rv.created, "review_detail", rv.detail,
                "review_heading", rv.heading, "review_rating", rv.rating, "user_voted", mine != null,
                "user_voted_value", mine == null ? "" : mine.equals("yes") ? "1" : "0", "review_picture", picture,
                "review_picture_thumb", picture, "profile_picture", profile, "profile_picture_thumb", profile,
                "webview_profile", mBase + "/profile/" + rv.userId);
    }

    private JsonObject myReviewJson(Review rv) {
        String picture = rv.pictures.isEmpty() ? "" : mBase + "/uploads/" + rv.pictures.get(0);
        return obj("review_id", rv.id, "ad_id", rv.adId, "action_id", rv.actionId, "rating", rv.rating,
                "review_heading", rv.heading, "review_detail", rv.detail, "img_property", rv.imgProperty,
                "review_picture", picture, "review_picture_thumb", picture, "review_created", rv.created);
    }

    /** StoreModel's and ChildFilter's fields; a parent (chain) row takes the chain id and its nearest location. */
    private JsonObject storeJson(JsonObject store, double miles, boolean parent) {
        JsonObject o = store.deepCopy();
        String chain = str(store, "parent_store_id");
        if (parent) {
            o.addProperty("id", Integer.parseInt(chain));
        }
        o.addProperty("distance", miles < 0 ? 0 : Math.round(miles * 100) / 100.0);
        int count = 0;
        for (JsonObject deal : mDeals) {
            if (live(deal) && strings(deal, "stores").contains(chain)) {
                count++;
            }
        }
        o.addProperty("ad_count", count);
        return o;
    }

    // ---------------------------------------------------------------- lookups

    private User auth(String token) {
        User u = null;
        for (User candidate : mUsers) {
            if (!empty(token) && candidate.token.equals(token)) {
                u = candidate;
            }
        }
        if (u == null) {
            throw new Refusal("invalid token, user does not exists.");
        }
        if (!u.verified) {
            throw new Refusal("account not verified.");
        }
        if (u.active.equals("0")) {
            throw new Refusal("User not active. Please contact support@mail.example for further information.");
        }
        return u;
    }

    private User byId(String id) {
        for (User u : mUsers) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private User byFacebookId(String facebookId) {
        for (User u : mUsers) {
            if (!empty(facebookId) && u.facebookId.equals(facebookId)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject deal(String adId) {
        for (JsonObject deal : mDeals) {
            if (str(deal, "ad_id").equals(adId == null ? "" : adId.trim())) {
                return deal;
            }
        }
        return null;
    }

    /** The deal and the action with that id, or null. */
    private JsonObject[] action(String actionId) {
        for (JsonObject deal : mDeals) {
            for (JsonElement e : deal.getAsJsonArray("actions")) {
                if (str(e.getAsJsonObject(), "action_id").equals(actionId)) {
                    return new JsonObject[] {deal, e.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    private Completion completion(User u, int actionId) {
        for (Completion c : u == null ? Collections.<Completion>emptyList() : u.completions) {
            if (c.actionId == actionId) {
                return c;
            }
        }
        return null;
    }

    private Review reviewOf(User u, int adId) {
        for (Review rv : mReviews) {
            if (u != null && rv.adId == adId && rv.userId.equals(u.id)) {
                return rv;
            }
        }
        return null;
    }

    private long yesVotes(Review rv) {
        return rv.votes.values().stream().filter("yes"::equals).count();
    }

    /** Active, not deleted, and today within its activation and expiration dates. */
    private boolean live(JsonObject deal) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String from = str(deal, "activation_date"), to = str(deal, "expiration_date");
        return str(deal, "active").equals("1") && !str(deal, "deleted").equals("1")
                && (from.isEmpty() || from.compareTo(today) <= 0) && (to.isEmpty() || to.compareTo(today) >= 0);
    }

    private long totalCents(JsonObject deal) {
        long total = 0;
        for (JsonElement e : deal.getAsJsonArray("actions")) {
            total += cents(str(e.getAsJsonObject(), "offer_value"));
        }
        return total;
    }

    private String storeName(String parent) {
        for (JsonObject store : mStores) {
            if (str(store, "parent_store_id").equals(parent)) {
                return str(store, "store_name");
            }
        }
        return "";
    }

    /** Store locations (of the given chains, or all) within maxMiles of the origin, nearest first; all when no origin. */
    private List<Object[]> nearby(double[] origin, double maxMiles, List<String> chains) {
        List<Object[]> rows = new ArrayList<>();
        for (JsonObject store : mStores) {
            double miles = origin == null ? -1 : miles(origin, store);
            if ((chains == null || chains.contains(str(store, "parent_store_id"))) && miles <= maxMiles) {
                rows.add(new Object[] {store, miles});
            }
        }
        rows.sort(Comparator.comparingDouble(row -> (Double) row[1]));
        return rows;
    }

    /** Miles from the origin to the nearest location of the chains; MAX_VALUE when none, -1 when no origin. */
    private double nearest(double[] origin, List<String> chains) {
        if (origin == null) {
            return -1;
        }
        double best = Double.MAX_VALUE;
        for (JsonObject store : mStores) {
            if (chains.contains(str(store, "parent_store_id"))) {
                best = Math.min(best, miles(origin, store));
            }
        }
        return best;
    }

    private static double miles(double[] origin, JsonObject store) {
        double lat1 = Math.toRadians(origin[0]), lat2 = Math.toRadians(store.get("latitude").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(store.get("longitude").getAsDouble() - origin[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The request's lat/long (or latitude/longitude), else its zip code's point, else null. */
    private double[] origin(Request r) {
        double lat = number(or(r.get("lat"), r.get("latitude")), Double.NaN);
        double lng = number(or(r.get("long"), r.get("longitude")), Double.NaN);
        return Double.isNaN(lat) || Double.isNaN(lng) ? zipPoint(r.get("zipcode")) : new double[] {lat, lng};
    }

    private double[] zipPoint(String zip) {
        JsonObject zips = mSeed.getAsJsonObject("zipcodes");
        if (zip == null || !zips.has(zip.trim())) {
            return null;
        }
        JsonObject point = zips.getAsJsonObject(zip.trim());
        return new double[] {point.get("latitude").getAsDouble(), point.get("longitude").getAsDouble()};
    }

    private int ratePromote(User u) {
        if (!u.proofs.isEmpty() && !u.ratePrompted) {
            u.ratePrompted = true;
            return 1;
        }
        return 0;
    }

    private void history(User u, String type, String description) {
        u.history.add(obj("appuser_id", u.id, "row_id", "" + (++mNextRowId), "type", type, "description", description, "created", now()));
    }

    // ---------------------------------------------------------------- small helpers

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v instanceof Number ? new JsonPrimitive((Number) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject success(Object... keysAndValues) {
        JsonObject o = obj("message", "success");
        JsonObject rest = obj(keysAndValues);
        for (String key : rest.keySet()) {
            o.add(key, rest.get(key));
        }
        return o;
    }

    private static JsonArray page(List<JsonObject> rows, String offset, String limit) {
        int from = Math.min(rows.size(), Math.max(0, (int) number(offset, 0)));
        int to = Math.min(rows.size(), from + Math.max(0, (int) number(limit, 100)));
        JsonArray array = new JsonArray();
        rows.subList(from, to).forEach(array::add);
        return array;
    }

    private void addAll(List<JsonObject> list, String key) {
        for (JsonElement e : mSeed.getAsJsonArray(key)) {
            list.add(e.getAsJsonObject());
        }
    }

    private void keep(Map<String, String> into, Request r, String... keys) {
        for (String key : keys) {
            if (r.get(key) != null) {
                into.put(key, r.get(key));
            }
        }
    }

    private String url(String value) {
        return value.startsWith("img/") ? mBase + "/" + value : value;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    private static List<String> csv(String text) {
        List<String> list = new ArrayList<>();
        for (String part : or(text, "").split(",")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    private static double number(String text, double fallback) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** "$12.50", "12.5" or "" to cents; anything else is refused as an invalid amount. */
    private static long cents(String dollars) {
        double value = empty(dollars) ? 0 : number(dollars.replace("$", "").replace(",", ""), Double.NaN);
        if (Double.isNaN(value)) {
            throw new Refusal("invalid amount.");
        }
        return Math.round(value * 100);
    }

    private static String dollars(long cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    private static String money(long cents) {
        return "$" + dollars(cents);
    }

    private static String flag(String value, String current) {
        return value == null ? current : value.equals("on") ? "1" : value.equals("off") ? "0" : value;
    }

    private static String or(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
