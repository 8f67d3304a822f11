/*
 * Holds a user row read from a cursor and written back through ContentValues, extending Common's
 * shared columns. companyId links the user to a Company row, which getCompany loads on demand.
 * Users order by name, ignoring case, with blank names first. registered is neither read from the
 * cursor nor included in ContentValues, so it exists only in memory.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

public class User
        extends
        Common
        implements
        Serializable,
        Comparable {

    private String userName                     = null;
    /**
     * Both booleans default to false when the column is null or the user is created empty.
     */
    private boolean emailVerified               = false;
    private String email                        = null;
    private Long companyId                      = null;
    private boolean registered                  = false;

    public User() {

    }

    public User ( Cursor cursor ) {

        super(cursor);

        if ( !cursor.isNull(cursor.getColumnIndex("userName")) ) {
            this.userName = cursor.getString(cursor.getColumnIndex("userName"));
        }

        if ( !cursor.isNull(cursor.getColumnIndex("emailVerified")) ) {
            // The column is stored as an integer: 1 gives true, and any other non-null value gives
            // false.
            this.emailVerified = ( cursor.getInt(cursor.getColumnIndex("emailVerified")) == 1 );
        }

        if ( !cursor.isNull(cursor.getColumnIndex("email")) ) {
            this.email = cursor.getString(cursor.getColumnIndex("email"));
        }

        if ( !cursor.isNull(cursor.getColumnIndex("companyId")) ) {
            this.companyId = cursor.getLong(cursor.getColumnIndex("companyId"));
        }

    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * Returns null without a query when companyId is unset; otherwise loads the first row at the
     * company URI with the id appended.
     */
    public Company getCompany ( Context context ) {

        if ( this.companyId == null ) {
            return ( null );
        }

        Cursor cursor = null;
        Company result = null;

        try {

            cursor = context.getContentResolver().query(IRContract.COMPANY_CONTENT_URI.buildUpon().appendPath(this.companyId.toString()).build(),
                    null,
                    null,
                    null,
                    null);

            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    result = new Company(cursor);
                }
            }

        } finally {
            if ( cursor != null ) {
                if ( !cursor.isClosed() ) {
                    cursor.close();
                }
            }
        }

        return result;

    }

    @Override
    public Uri getUri() {
        // Returns null until an id has been assigned; otherwise the user content URI with the id
        // as its last path segment.
        return ( this.getId() == null )
                ? null
                : IRContract.USER_CONTENT_URI
                .buildUpon()
                .appendPath(this.getId().toString())
                .build();
    }

    /**
     * Null and empty names count as equal to each other and sort before any named user. Named
     * users are compared ignoring case, so "alice" comes before "Bob".
     */
    @Override
    public int compareTo(@NonNull Object another ) {

        int result = -1;

        // Throws ClassCastException when given anything other than a User.
        User compare = (User) another;

        if ( compare.getUserName() == null || compare.getUserName().equalsIgnoreCase("") ) {

            result = ( this.getUserName() == null || this.getUserName().equalsIgnoreCase("") ) ? 0 : 1;

        } else {

            if ( this.getUserName() == null || this.getUserName().equalsIgnoreCase("") ) {

                result = -1;

            } else {

                result = this.getUserName().compareToIgnoreCase(compare.getUserName());

            }

        }

        return ( result );

    }

    @Override
    public ContentValues getContentValues() {

       ContentValues result = super.getContentValues();

       result.put("userName",       this.userName);
       // Saved as a boolean; the constructor reads it back as an integer and treats 1 as true.
       result.put("emailVerified",  this.emailVerified);
       result.put("email",          this.email);
       result.put("companyId",      this.companyId);

       return ( result );

    }


}
