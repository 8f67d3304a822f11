/*
 * Stand-in for Intercom's company attributes (no registry serves the SDK).
 */
package io.intercom.android.sdk;

public final class Company {
    private final String id;
    private final String name;

    private Company(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "Company{" + id + ", " + name + "}";
    }

    public static class Builder {
        private String id;
        private String name;

        public Builder withCompanyId(String id) {
            this.id = id;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Company build() {
            return new Company(id, name);
        }
    }
}
