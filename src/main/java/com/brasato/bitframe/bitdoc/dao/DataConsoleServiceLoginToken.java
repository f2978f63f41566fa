/*
 * Holds a token issued for a user id and user type, with the time it was used and an expiry time
 * set by init.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.utils.Util;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "Login Token", plural = "Login Tokens")
public class DataConsoleServiceLoginToken extends DataModule {

    @FieldLabel(label = "Token")
    public String token;

    @FieldLabel(label = "User")
    public Integer user;

    @FieldLabel(label = "User Type")
    public String userType;

    @FieldLabel(label = "Date Used")
    public Timestamp dateUsed;

    @FieldLabel(label = "Expiry Date")
    public Timestamp expiryDate;

    /**
     * Fills token with 20 bytes from SecureRandom encoded as URL-safe Base64 without padding,
     * which gives 27 characters because 160 bits need ceil(160/6) symbols. It then sets expiryDate
     * to three hours after the current time. Any exception is caught and ignored, leaving the
     * fields as they were.
     */
    public void init() {
        try {
            SecureRandom random = new SecureRandom();
            byte bytes[] = new byte[20];
            random.nextBytes(bytes);
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            token = encoder.encodeToString(bytes);
            Calendar cal = new GregorianCalendar();
            Date now = new Date();
            cal.setTime(now);
            cal.add(Calendar.HOUR_OF_DAY, 3);
            expiryDate = Util.toSqlDate(cal.getTime());
        } catch (Exception e) {

        }
    }

    public String getToken() {
        return token;
    }

    public Integer getUser() {
        return user;
    }

    public Timestamp getExpiryDate() {
        return expiryDate;
    }

}
