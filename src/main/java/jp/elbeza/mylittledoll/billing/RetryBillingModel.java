/*
 * Empty serializable model that Jackson can read while ignoring any JSON property it does not
 * recognise.
 */
package jp.elbeza.mylittledoll.billing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RetryBillingModel implements Serializable {

    private static final long serialVersionUID = 771516645280462630L;

}
