/*
 * Holds one immutable ad request, made through Builder with defaults of region DEFAULT, a fresh
 * Age and Gender NONE, and turns it into a query URL on its region's ad server. buildUrl adds site
 * and user first, then only the targeting values that are set, then any extra parameters.
 */
package com.pelrorio.adman;

import com.pelrorio.core.net.URLBuilder;

import java.util.Map;

/**
 * What to ask the region's ad server for: the site, and the listener's age and gender when known.
 */
public class AdmanRequest {
    public final int siteId;
    public final Region region;
    public final Age age;
    public final Gender gender;

    private AdmanRequest(Builder builder) {
        siteId = builder.siteId;
        region = builder.region;
        age = builder.age;
        gender = builder.gender;
    }

    /**
     * The ad server URL with site, user, age and gender, then the extra parameters.
     */
    public String buildUrl(UserId user, Map<String, String> extra) {
        URLBuilder builder = new URLBuilder(region.adServer);
        builder.putQuery("site_id", siteId);
        if (user != null) builder.putQuery("user_id", user.advertisingId);
        // Age goes in only when its value is non-empty, gender only when it is not NONE.
        if (age.value().length() > 0) builder.putQuery("age", age.value());
        if (gender != Gender.NONE) builder.putQuery("gender", gender.id);
        // Extra parameters come last, in the map's iteration order.
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                builder.putQuery(entry.getKey(), entry.getValue());
            }
        }
        return builder.toString();
    }

    public static class Builder {
        /**
         * Stays 0 unless setSiteId is called.
         */
        private int siteId;
        private Region region = Region.DEFAULT;
        private Age age = new Age();
        private Gender gender = Gender.NONE;

        public Builder setSiteId(int siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder setRegion(Region region) {
            this.region = region;
            return this;
        }

        public Builder setAge(Age age) {
            this.age = age;
            return this;
        }

        public Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(this);
        }
    }
}
