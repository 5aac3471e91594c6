/*
 * Mutable holder for one authenticator's description on the ASM side: its identifier and index,
 * supported versions, enrollment and settings flags, algorithm and protection codes, display
 * settings, and the title, description and icon text. DeleteAllInfo reads an array of these from
 * ASMDBHelper.getAllAuthenticators and uses only getAAID, passing each String to
 * deleteAuthenticator. No setter checks or converts its argument, and no field depends on another.
 * A fresh instance holds null strings, zero numbers and false flags until a caller fills it.
 */
package com.ellazo.android.exp.fido.asm.db;

public final class AsmAuthenticatorInfo
{
    /**
     * The identifier is a String here, while AuthenticatorRecord keeps its AAID as a byte array,
     * so values from the two classes cannot be compared without converting one of them.
     */
    private String          AAID;

    /**
     * A short, wider than the byte index in AuthenticatorRecord: an index from that record widens
     * here without loss, but a value such as 200 set here becomes -56 if cast back to a byte.
     */
    private short           authenticatorIndex;
    /**
     * List-like values, namely this one, authenticatorTypes, supportedExtensionIds and tcPngs, are
     * each held as a single String. This class neither splits nor joins them, so their format is
     * whatever the caller stored.
     */
    private String          asmVersions;
    
    private boolean         userEnrolled;
    private boolean         hasSettings;
    private String          assertionScheme;
    private short           authenticationAlg;
    private String          authenticatorTypes;
    
    /**
     * userVerification and attachmentHint are ints while the other code fields are shorts. Each
     * setter takes the same width as its field, so nothing is narrowed on the way in.
     */
    private int             userVerification;
    private short           keyProtection;
    private short           matcherProtection;
    private int             attachmentHint;
    private boolean         secondFactorOnly;
    private boolean         roamingAuthenticator;
    private String          supportedExtensionIds;
    private short           tcDisplay;
    private String          contentType;
    private String          tcPngs;
    private String          title;
    private String          description;
    private String          icon;

    /**
     * Returns the String that DeleteAllInfo hands to ASMDBHelper.deleteAuthenticator for each
     * stored authenticator.
     */
    public final String getAAID()
    {
        return AAID;
    }

    public final void setAttachmentHint(int attachmentHint)
    {
        this.attachmentHint = attachmentHint;
    }

    public final void setAAID(String aAID)
    {
        AAID = aAID;
    }

    public final void setAuthenticationAlg(short authenticationAlg)
    {
        this.authenticationAlg = authenticationAlg;
    }

    public final void setHasSettings(boolean hasSettings)
    {
        this.hasSettings = hasSettings;
    }

    public final String getAsmVersions()
    {
        return asmVersions;
    }

    public final void setUserVerification(int userVerification)
    {
        this.userVerification = userVerification;
    }

    public final void setAsmVersions(String asmVersions)
    {
        this.asmVersions = asmVersions;
    }

    public final void setRoamingAuthenticator(boolean roamingAuthenticator)
    {
        this.roamingAuthenticator = roamingAuthenticator;
    }

    public final void setAuthenticatorIndex(short authenticatorIndex)
    {
        this.authenticatorIndex = authenticatorIndex;
    }

    public final String getAssertionScheme()
    {
        return assertionScheme;
    }

    public final void setAssertionScheme(String assertionScheme)
    {
        this.assertionScheme = assertionScheme;
    }

    public final void setKeyProtection(short keyProtection)
    {
        this.keyProtection = keyProtection;
    }

    public final void setSecondFactorOnly(boolean secondFactorOnly)
    {
        this.secondFactorOnly = secondFactorOnly;
    }

    public final int getAttachmentHint()
    {
        return attachmentHint;
    }

    public final void setAuthenticatorTypes(String authenticatorTypes)
    {
        this.authenticatorTypes = authenticatorTypes;
    }

    public final void setMatcherProtection(short matcherProtection)
    {
        this.matcherProtection = matcherProtection;
    }

    public final void setUserEnrolled(boolean userEnrolled)
    {
        this.userEnrolled = userEnrolled;
    }

    public final String getAuthenticatorTypes()
    {
        return authenticatorTypes;
    }

    public final void setDescription(String description)
    {
        this.description = description;
    }

    public final void setTcDisplay(short tcDisplay)
    {
        this.tcDisplay = tcDisplay;
    }

    public final short getAuthenticationAlg()
    {
        return authenticationAlg;
    }

    public final void setIcon(String icon)
    {
        this.icon = icon;
    }

    public final short getAuthenticatorIndex()
    {
        return authenticatorIndex;
    }

    public final void setSupportedExtensionIds(String supportedExtensionIds)
    {
        this.supportedExtensionIds = supportedExtensionIds;
    }

    public final String getDescription()
    {
        return description;
    }

    public final void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public final String getIcon()
    {
        return icon;
    }

    public final void setTcPngs(String tcPngs)
    {
        this.tcPngs = tcPngs;
    }

    public final short getKeyProtection()
    {
        return keyProtection;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final short getMatcherProtection()
    {
        return matcherProtection;
    }

    public final String getSupportedExtensionIds()
    {
        return supportedExtensionIds;
    }

    public final String getContentType()
    {
        return contentType;
    }

    public final short getTcDisplay()
    {
        return tcDisplay;
    }

    public final String getTcPngs()
    {
        return tcPngs;
    }

    public final String getTitle()
    {
        return title;
    }

    public final int getUserVerification()
    {
        return userVerification;
    }

    public final boolean isHasSettings()
    {
        return hasSettings;
    }

    public final boolean isRoamingAuthenticator()
    {
        return roamingAuthenticator;
    }

    public final boolean isSecondFactorOnly()
    {
        return secondFactorOnly;
    }

    /**
     * Prints every field under the prefix Authenticator, with null strings shown as the text null.
     * Several labels differ from the field names (isUserEnrolled, assertionscheme, attachmenthint,
     * isSecondFactorOnly, isRoamingAuthenticator, TCDisplay, tcPNGs), so a log search must use
     * these spellings.
     */
    @Override
    public final String toString()
    {
        return "Authenticator [AAID=" + AAID + ", authenticatorIndex="
                + authenticatorIndex + ", asmVersions=" + asmVersions
                + ", isUserEnrolled=" + userEnrolled + ", hasSettings="
                + hasSettings + ", assertionscheme=" + assertionScheme
                + ", authenticationAlg=" + authenticationAlg
                + ", authenticatorTypes=" + authenticatorTypes
                + ", userVerification=" + userVerification + ", keyProtection="
                + keyProtection + ", matcherProtection=" + matcherProtection
                + ", attachmenthint=" + attachmentHint
                + ", isSecondFactorOnly=" + secondFactorOnly
                + ", isRoamingAuthenticator=" + roamingAuthenticator
                + ", supportedExtensionIds=" + supportedExtensionIds
                + ", TCDisplay=" + tcDisplay + ", contentType=" + contentType
                + ", tcPNGs=" + tcPngs + ", title=" + title + ", description="
                + description + ", icon=" + icon + "]";
    }

    /**
     * Pairs with setUserEnrolled; like isHasSettings, it keeps the is prefix even though the field
     * name already reads as a state.
     */
    public final boolean isUserEnrolled() {
        return userEnrolled;
    }


}
