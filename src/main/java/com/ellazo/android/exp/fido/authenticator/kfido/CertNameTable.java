/*
 * Maps certificate-authority names and certificate-policy OID strings to display labels through
 * two static lookup tables. findCaOrganization compares the whole name, ignoring case, and returns
 * the label of the first matching row. findPolicyDescription scans every policy row for a key that
 * occurs inside its input and keeps the label of the longest such key. Both methods return their
 * input unchanged when nothing matches, so a miss never yields null for a non-null input. The
 * class keeps no state of its own beyond the two tables, which the methods only read, each by
 * index up to a hard-coded row count.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

public final class CertNameTable {
    /**
     * Rows of {name, label}: column 0 is compared against the whole input name ignoring case, and
     * column 1 is what findCaOrganization returns. Many names share one label. The loop stops at
     * the first hit, so if a name were listed in more than one row, only its earliest row could
     * ever be returned. The row count, 41, is repeated as the loop bound in findCaOrganization, so
     * adding or removing a row means changing that bound as well.
     */
    private static final String[][] caOrganizations = {{"CROSSCERT", "\ud55c\uad6d\uc804\uc790\uc778\uc99d"},
            {"KICA", "\ud55c\uad6d\uc815\ubcf4\uc778\uc99d"}, {"SIGNKOREA", "\ucf54\uc2a4\ucf64"},
            {"TRADESIGN", "KT-NET"}, {"YESSIGN", "\uae08\uc735\uacb0\uc81c\uc6d0"},
            {"CA131000002", "\uc548\uc804\ud589\uc815\ubd80"}, {"CA128000001", "\ub300\uac80\ucc30\uccad"},
            {"CA128000002", "\ub300\uac80\ucc30\uccad"}, {"CA128000031", "\ub300\uac80\ucc30\uccad"},
            {"CA128000032", "\ub300\uac80\ucc30\uccad"}, {"CA130000002", "\ubcd1\ubb34\uccad"},
            {"CA130000003", "\ubcd1\ubb34\uccad"}, {"CA130000031", "\ubcd1\ubb34\uccad"},
            {"CA129000001", "\uad6d\ubc29\ubd80"}, {"CA131000001", "\uc548\uc804\ud589\uc815\ubd80"},
            {"CA131000002", "\uc548\uc804\ud589\uc815\ubd80"}, {"CA131000005", "\uc548\uc804\ud589\uc815\ubd80"},
            {"CA131000006", "\uc548\uc804\ud589\uc815\ubd80"}, {"CA131000007", "\uc548\uc804\ud589\uc815\ubd80"},
            {"CA131000008", "\uc548\uc804\ud589\uc815\ubd80"}, {"CA131000009", "\uc548\uc804\ud589\uc815\ubd80"},
            {"CA131000010", "\uc548\uc804\ud589\uc815\ubd80"}, {"CA131100001", "\uc548\uc804\ud589\uc815\ubd80"},
            {"CA131100002", "\uc548\uc804\ud589\uc815\ubd80"}, {"Class 3 CA", "\uc548\uc804\ud589\uc815\ubd80"},
            {"CA134040001", "\uad50\uc721\uacfc\ud559\uae30\uc220\ubd80"},
            {"CA134100031", "\uad50\uc721\uacfc\ud559\uae30\uc220\ubd80"}, {"CA974000001", "\ub300\ubc95\uc6d0"},
            {"CA974000002", "\ub300\ubc95\uc6d0"}, {"CA974000031", "\ub300\ubc95\uc6d0"}, {"CertRSA01", "KISA"},
            {"KISA RootCA 1", "KISA"}, {"KISA RootCA 4", "KISA"},
            {"yessignCA Class 1", "\uae08\uc735\uacb0\uc81c\uc6d0"}, {"yessignCA", "\uae08\uc735\uacb0\uc81c\uc6d0"},
            {"SignKorea CA", "\ucf54\uc2a4\ucf64"}, {"zenveTia CA", "\ud55c\uad6d\uc815\ubcf4\uc778\uc99d"},
            {"zenveTia CA2", "\ud55c\uad6d\uc815\ubcf4\uc778\uc99d"},
            {"zenveTia FTCA02", "\ud55c\uad6d\uc815\ubcf4\uc778\uc99d"},
            {"CrossCertCA", "\ud55c\uad6d\uc804\uc790\uc778\uc99d"}, {"TradeSignCA", "KT-NET"}};
    /**
     * Pairs of OID fragment and label. Matching is by substring and the longest key found wins;
     * among equal keys the first one.
     */
    private static final String[][] policyDescriptions = {{"1.2.410.200004.5.2.1.2", "\ubc94\uc6a9\uac1c\uc778"},
            {"1.2.410.200004.5.2.1.1", "\ubc94\uc6a9\ubc95\uc778"},
            {"1.2.410.200004.5.2.1.4", "\ubc94\uc6a9\uc11c\ubc84"},
            {"1.2.410.200004.5.2.1.7.1", "\uc740\ud589/\ubcf4\ud5d8/\uce74\ub4dc"},
            {"1.2.410.200004.5.2.1.3", "\uc804\uc790\uc785\ucc30"},
            {"1.2.410.200004.5.2.1.5", "\ud2b9\ubcc4\ub4f1\uae09\ubc95\uc778"},
            {"1.2.410.200004.5.2.1.6", "\ud2b9\ubcc4\ub4f1\uae09\uac1c\uc778"},
            {"1.2.410.200004.5.1.1.5", "\ubc94\uc6a9\uac1c\uc778"},
            {"1.2.410.200004.5.1.1.6", "\ubc94\uc6a9\uac1c\uc778\uc11c\ubc84"},
            {"1.2.410.200004.5.1.1.7", "\ubc94\uc6a9\uae30\uc5c5"},
            {"1.2.410.200004.5.1.1.8", "\ubc94\uc6a9\uc11c\ubc84"},
            {"1.2.410.200004.5.1.1.9", "\uc99d\uad8c/\ubcf4\ud5d8\uc6a9"},
            {"1.2.410.200004.5.1.1.9.2", "\uc2e0\uc6a9\uce74\ub4dc\uc6a9"},
            {"1.2.410.200004.5.1.1.10", "\uace8\ub4dc \uac1c\uc778\uc11c\ubc84"},
            {"1.2.410.200004.5.1.1.11", "\uad6d\uc138\uccad\uc6a9(\uac1c\uc778)"},
            {"1.2.410.200004.5.1.1.12", "\uad6d\uc138\uccad\uc6a9(\ubc95\uc778)"},
            {"1.2.410.200004.2.1", "\uacf5\uc778\uc778\uc99d\uae30\uad00"},
            {"1.2.410.200004.5.4.1.1", "\ubc94\uc6a9\uac1c\uc778"},
            {"1.2.410.200004.5.4.1.101", "\uc740\ud589\uac1c\uc778"},
            {"1.2.410.200004.5.4.1.102", "\uc99d\uad8c\uac70\ub798\uc6a9"},
            {"1.2.410.200004.5.4.1.103", "\uc2e0\uc6a9\uce74\ub4dc\uc6a9"},
            {"1.2.410.200004.5.4.1.104", "\uc804\uc790\ubbfc\uc6d0\uc6a9"},
            {"1.2.410.200004.5.4.1.2", "\ubc94\uc6a9\uae30\uc5c5"},
            {"1.2.410.200004.5.4.1.3", "\ubc94\uc6a9(\uc11c\ubc84)"},
            {"1.2.410.200004.5.4.1.4", "\ud2b9\uc218\ubaa9\uc801\uc6a9\uac1c\uc778"},
            {"1.2.410.200004.5.4.1.5", "\ud2b9\uc218\ubaa9\uc801\uc6a9\ubc95\uc778"},
            {"1.2.410.200004.5.2.1.5.140", "\uc6a9\ub3c4\uc81c\ud55cNEIS"},
            {"1.2.410.200004.5.2.1.7.2", "\uc99d\uad8c/\ubcf4\ud5d8\uc6a9"},
            {"1.2.410.200004.5.2.1.7.3", "\uc2e0\uc6a9\uce74\ub4dc\uc6a9"},
            {"1.2.410.200004.5.2.1.5001", "\uad6d\uc138\uccad\uac1c\uc778\ubc95\uc778"},
            {"1.2.410.200004.5.4.1.74", "\uad6d\uc138\uccad\uc6a9 \uac1c\uc778"},
            {"1.2.410.200004.5.4.2.52", "\uad6d\uc138\uccad\uc6a9"},
            {"1.2.410.200004.5.3.1.1", "1\ub4f1\uae09\uae30\uad00\ub2e8\uccb4"},
            {"1.2.410.200004.5.3.1.2", "\ubc94\uc6a9\ubc95\uc778"},
            {"1.2.410.200004.5.3.1.3", "1\ub4f1\uae09(\uc11c\ubc84)"},
            {"1.2.410.200004.5.3.1.4", "\uc6a9\ub3c4\uc81c\ud55c\uac1c\uc778"},
            {"1.2.410.200004.5.3.1.5", "\ud2b9\uc218\ubaa9\uc801\uc6a9\uae30\uad00"},
            {"1.2.410.200004.5.3.1.6", "\ud2b9\uc218\ubaa9\uc801\uc6a9\ubc95\uc778"},
            {"1.2.410.200004.5.3.1.7", "\ud2b9\uc218\ubaa9\uc801\uc6a9\uc11c\ubc84"},
            {"1.2.410.200004.5.3.1.8", "\ud2b9\uc218\ubaa9\uc801\uc6a9\uac1c\uc778"},
            {"1.2.410.200004.5.3.1.9", "\ubc94\uc6a9\uac1c\uc778"},
            {"1.2.410.200004.5.1.1.1", "\uc2a4\ud398\uc15c \uac1c\uc778"},
            {"1.2.410.200004.5.1.1.2", "\uc2a4\ud398\uc15c \uac1c\uc778\uc11c\ubc84"},
            {"1.2.410.200004.5.1.1.3", "\uc2a4\ud398\uc15c \ubc95\uc778"},
            {"1.2.410.200004.5.1.1.4", "\uc2a4\ud398\uc15c \uc11c\ubc84"},
            {"1.2.410.200012.1.1.1", "\uc804\uc790\uac70\ub798\uc11c\uba85\uc6a9"},
            {"1.2.410.200012.1.1.2", "\uc804\uc790\uac70\ub798\uc554\ud638\uc6a9"},
            {"1.2.410.200012.1.1.2", "\uc804\uc790\uac70\ub798\uc554\ud638\uc6a9"},
            {"1.2.410.200012.1.1.3", "\uc804\uc790\uac70\ub798\uc11c\uba85\uc6a9"},
            {"1.2.410.200012.1.1.4", "\uc804\uc790\uac70\ub798\uc554\ud638\uc6a9"},
            {"1.2.410.200012.1.1.5", "\uc804\uc790\uac70\ub798\uc11c\uba85\uc6a9"},
            {"1.2.410.200012.1.1.6", "\uc804\uc790\uac70\ub798\uc554\ud638\uc6a9"},
            {"1.2.410.200012.1.1.7", "\uc804\uc790\ubb34\uc5ed\uc11c\uba85\uc6a9"},
            {"1.2.410.200012.1.1.8", "\uc804\uc790\ubb34\uc5ed\uc554\ud638\uc6a9"},
            {"1.2.410.200012.1.1.9", "\uc804\uc790\ubb34\uc5ed\uc11c\uba85\uc6a9"},
            {"1.2.410.200012.1.1.10", "\uc804\uc790\ubb34\uc5ed\uc554\ud638\uc6a9"},
            {"1.2.410.200012.1.1.11", "\uc804\uc790\ubb34\uc5ed\uc11c\uba85\uc6a9"},
            {"1.2.410.200012.1.1.12", "\uc804\uc790\ubb34\uc5ed\uc554\ud638\uc6a9"},
            {"1.2.410.200012.1.1.101", "\uc740\ud589/\ubcf4\ud5d8\uc6a9"},
            {"1.2.410.200012.1.1.103", "\uc99d\uad8c/\ubcf4\ud5d8\uc6a9"},
            {"1.2.410.200012.1.1.105", "\uc2e0\uc6a9\uce74\ub4dc\uc6a9"},
            {"1.2.410.200005.1.1.1", "\ubc94\uc6a9(\uac1c\uc778)"},
            {"1.2.410.200005.1.1.2", "\uc740\ud589/\uc2e0\uc6a9\uce74\ub4dc"},
            {"1.2.410.200005.1.1.3", "\uc11c\ubc84\uc6a9(\ubc95\uc778)"},
            {"1.2.410.200005.1.1.4", "\uc740\ud589/\uc2e0\uc6a9\uce74\ub4dc"},
            {"1.2.410.200005.1.1.5", "\ubc94\uc6a9(\ubc95\uc778)"},
            {"1.2.410.200005.1.1.6", "\uc6a9\ub3c4\uc81c\ud55c\uc6a9"},
            {"1.2.410.200005.1.1.6.1", "\uae30\uc5c5\ubc45\ud0b9\uc6a9"},
            {"1.2.410.200005.1.1.6.2", "\uc2e0\uc6a9\uce74\ub4dc\uc6a9"},
            {"1.2.410.200005.1.1.6.3", "\uc870\ub2ec\uccad\uc6d0\ud074\ub9ad\uc6a9"},
            {"1.2.410.200005.1.1.6.4", "\ud1f4\uc9c1\uc5f0\uae08"},
            {"1.2.410.200005.1.1.6.5", "\uc7ac\uc815\uacbd\uc81c\ubd80CTR"},
            {"1.2.410.100001.2.1.1", "\uc804\uc790\uad00\uc778"}, {"1.2.410.100001.2.1.2", "\ucef4\ud4e8\ud130\uc6a9"},
            {"1.2.410.100001.2.1.3", "\uc804\uc790\ud2b9\uc218\uad00\uc778"},
            {"1.2.410.100001.2.1.4", "\uc804\uc790\uad00\uc778"}, {"1.2.410.100001.2.1.5", "\ucef4\ud4e8\ud130\uc6a9"},
            {"1.2.410.100001.2.1.6", "\ud2b9\uc218\ubaa9\uc801\uc6a9"},
            {"1.2.410.100001.2.2.1", "\uacf5\ubb34\uc6d0\uc6a9"},
            {"1.2.410.100001.2.2.2", "\uac1c\uc778\uc6a9\uc804\uc790\uc11c\uba85"},
            {"1.2.410.100001.5.3.1.1", "\uc804\uc790\uad00\uc778"},
            {"1.2.410.100001.5.3.1.3", "\uad50\uacfc\ubd80\uc6a9"},
            {"1.2.410.100001.5.3.1.5", "\ud2b9\uc218\ubaa9\uc801\uc6a9"},
            {"1.2.410.100001.5.3.1.7", "\ucef4\ud4e8\ud130\uc6a9"}, {"1.2.410.100001.5.3.1.9", "SSL\uc6a9"},
            {"1.2.410.200006.2.1", "\uad6d\ubc29\uacf5\ubb34\uc6d0"}};

    /**
     * Returns the label for a CA name, or the name itself when no row matches. Matching is exact
     * apart from case, because both sides are lower-cased before equals. For example, "class 3 ca"
     * finds the row "Class 3 CA", while "Class 3" or "Class 3 CA " with a trailing space find
     * nothing and come back unchanged. name must not be null, since name.toLowerCase() would throw
     * NullPointerException on the first pass.
     */
    public static String findCaOrganization(String name) {
        // 41 is the exact number of rows in caOrganizations. A larger bound would throw
        // ArrayIndexOutOfBoundsException on a miss, and a smaller one would silently skip the last
        // rows.
        for (int i = 0; i < 41; ++i) {
            // This is a full-string comparison with no prefix or substring matching, unlike
            // findPolicyDescription, and the input is lower-cased again on every pass.
            if (caOrganizations[i][0].toLowerCase().equals(name.toLowerCase())) {
                return caOrganizations[i][1];
            }
        }

        // Reached only when none of the 41 rows matched; the caller gets its own string back
        // rather than null.
        return name;
    }

    /**
     * Returns a label for policy, or policy itself when no row key occurs inside it. null, "" and
     * any one-character string skip the scan and are returned as given, so a null input yields
     * null rather than an exception.
     */
    public static String findPolicyDescription(String policy) {
        if (policy != null && policy.length() > 1) {
            // description stays null until some key matches. matched holds the length of the key
            // that supplied it, starting at 0 so that the first contained key always replaces it.
            String description = null;
            int matched = 0;
            for (int i = 0; i < 86; ++i) {
                // contains, not equals, is used, so "1.2.410.200004.5.2.1.2.9" returns the label
                // for "1.2.410.200004.5.2.1.2". The longest key found wins, so a shorter key such
                // as "1.2.410.200004.5.4.1.1" does not hide "1.2.410.200004.5.4.1.101".
                if (policy.contains(policyDescriptions[i][0]) && policyDescriptions[i][0].length() > matched) {
                    // description and matched change together, so matched is always the length of
                    // the key whose label is held in description.
                    description = policyDescriptions[i][1];
                    matched = policyDescriptions[i][0].length();
                }
            }
            // null here means no key was a substring of policy, for example an OID absent from the
            // table or free text; the input is then returned unchanged below.
            if (description != null) {
                return description;
            }
        }

        // This is the shared exit for null or short inputs and for misses, so the caller always
        // gets back exactly what it passed in.
        return policy;
    }
}
