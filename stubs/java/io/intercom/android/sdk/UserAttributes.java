/*
 * Stand-in for Intercom's user attributes (no registry serves the SDK).
 */
package io.intercom.android.sdk;

public final class UserAttributes {
    private final Company company;

    private UserAttributes(Company company) {
        this.company = company;
    }

    @Override
    public String toString() {
        return "UserAttributes{" + company + "}";
    }

    public static class Builder {
        private Company company;

        public Builder withCompany(Company company) {
            this.company = company;
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(company);
        }
    }
}
