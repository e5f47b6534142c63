/*
 * Holds the outcome of an installed-packages API call as three public string fields, result,
 * errorCode and errorReason, with plain getters and setters; toString renders all three on one
 * line.
 */
package com.quavitec.intelligent.privacy.sentinel.api.responses;

public class InstalledPackagesApiResponse
{

    public String errorCode;

    public String errorReason;

    public String result;

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorReason()
    {
        return errorReason;
    }

    public String getResult()
    {
        return result;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    public void setErrorReason(String errorReason)
    {
        this.errorReason = errorReason;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    @Override
    public String toString()
    {
        // A null field prints as the text null inside the quotes, because StringBuilder.append
        // writes null that way.
        final StringBuilder sb = new StringBuilder("InstalledPackagesApiResponse{");
        sb.append("result='").append(result).append('\'');
        sb.append(", errorCode='").append(errorCode).append('\'');
        sb.append(", errorReason='").append(errorReason).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
