/*
 * Generates and checks registration keys bound to a name, in several variants that share one
 * scheme. A name of at least four characters containing '@' and '.' is folded byte by byte into a
 * double, using arithmetic that differs per variant. The double's text is then regrouped into
 * dash-led groups of four characters. A prefix of two characters, the major and minor version and
 * a revision digit is put in front. Each verify method regenerates the key from the name and
 * compares it with the supplied key, and the MC2 variant also carries a licence count as an
 * increment on one numeric group.
 */
package com.raltaRen.Werks.impl;

public class License {
    /**
     * Every generated prefix is the two prefix characters, then majorVersion, then minorVersion,
     * then one revision digit chosen by the variant.
     */
    private static int majorVersion = 1;
    private static int minorVersion = 0;
    private static int revision = 0;
    /**
     * The variant revision digits are mc2Revision for MC2 keys (also the prefix numberOfLicenses
     * looks for), cfRevision for CF and rRevision for R. The plain revision is shared by MC, MO
     * and CO keys, so those three prefixes are identical and the keys differ only by their hash
     * constants.
     */
    private static int mc2Revision = 1;
    private static int cfRevision = 2;
    private static int rRevision = 3;
    private static int secondChar = 87; // 'W' 
    private static int firstChar = 75;  // 'K'
    
    final static private int[]badKeys=
        { -121546018, -445498806, 1120487043, -1057779076, -291513378,
          -987531538, -475319387, 1943037264, 1665107274, 746951844,
          -1637375239, -1596299331, 427633295, 1843529946, 519068569,
          -1088234556, 435998483, 1116093476, 583055616, 47688953};
    final static private int[]badSNs=
        { -199734782, -1295080611, -1172414561, -1118779161, -560093679,
          947559151, 1605511685, -794688773, -1039653430, -214224753,
          1488241747, 1485551877, 1789958168, 1381496465, 888602768,
          -39049653, 1059446663, 602662833, 1810898159, -1519085082};

    private static boolean checkBad(String s1, String s2)
    {
        return false;
    }

    /**
     * Returns the licence count carried by sn1 relative to the expected key sn2, or 0. It applies
     * only when sn1 starts with the MC2 prefix and both strings have the same length. The dash
     * positions of sn1 set the field boundaries, and the same character ranges are cut from sn2.
     * Each field ending in a dash is parsed as an int, with non-numeric text such as the prefix
     * field counting as 0. Example: field '1240' in sn1 against '1234' in sn2 returns 6.
     */
    public static int numberOfLicenses(String sn1, String sn2)
    {
        int lidx,idx;
        String s = Character.toString((char)firstChar) +
            Character.toString((char)secondChar) +
            Integer.toString(majorVersion) + Integer.toString(minorVersion) +
            Integer.toString(mc2Revision);
        if (sn1.startsWith(s))
        {
            if (sn1.length()!=sn2.length())
                return 0;
            // The text after the last dash is never examined, because only fields terminated by a
            // dash are visited.
            for (lidx=0; (idx=sn1.indexOf("-",lidx))!=-1; lidx=idx+1)
            {
                int i,j;
                s = sn1.substring(lidx,idx);
                String s2 = sn2.substring(lidx,idx);
                try {
                    i = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    i = 0;
                }
                try {
                    j = Integer.parseInt(s2);
                } catch (NumberFormatException e) {
                    j = 0;
                }
                // A zero or negative difference moves on to the next field, so fields that are
                // equal in both keys are passed over and the first field with a positive excess
                // wins.
                if (i>0 && i-j>0)
                    return i-j;
            }
        }
        return 0;
    }
    
    /**
     * Adds num_lic to the first dash-terminated field that parses as a positive int and stays
     * below 10000 after the addition, and returns the key with that field replaced. If no field
     * qualifies, the key text comes back unchanged. Example: '<prefix>-1234-5678-9' with 6 gives
     * '<prefix>-1240-5678-9'.
     */
    public static String postM2(String key, int num_lic)
    {
        if (key ==null) return null;
        int lidx,idx;
        String key2 = new String(key);
        String ss;
        for (lidx=0; (idx=key.indexOf("-",lidx))!=-1; lidx=idx+1)
        {
            int i;
            String s = key.substring(lidx,idx);
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                i = 0;
            }
            if (i>0 && i+num_lic<10000)
            {
                // The sum is written without padding, so leading zeros are lost: field '0123' plus
                // 5 becomes '128' and the key is one character shorter.
                ss = Integer.toString(i+num_lic);
                key2 = key.substring(0,lidx) + ss +
                    key.substring(idx);
                break;
            }
        }
        return key2;
    }
    
    /**
     * Builds the MC2 key for a name. It returns null when the name is null, shorter than four
     * characters, or lacks either '@' or '.'.
     */
    public static String generateMC2key(String name)
    {
        if (name != null && name.length()>=4 &&
            name.indexOf('@')!=-1 && name.indexOf('.')!=-1)
        {
            double key = 0;
            byte []na = name.getBytes();
            // An odd byte turns the running value into (byte + value + constant) / byte *
            // (position + constant). An even byte adds byte / constant and multiplies by the byte,
            // then adds the position term. Bytes come from the platform default charset, while the
            // loop bound is the character count.
            for (int i=0; i<name.length(); i++)
                if (na[i]%2!=0)
                    key = (na[i] + key + 0.9157391)
                        / na[i] * (i+1.19755);
                else
                    key = (key + na[i]/14.49105937) * na[i] + (i + 1);
            // Double.toString may give plain or exponent notation, and every character other than
            // '.' is copied through as it is.
            byte kbytes[] = Double.toString(key).getBytes();
            // The ten spare bytes leave room for the dashes, one before every fourth character of
            // the text.
            byte []okbytes = new byte[kbytes.length+10];
            int j = 0;
            // Example: the text '12345.678' becomes '-1234-5667-8'. A dash goes before characters
            // 0, 4 and 8, and the '.' is replaced by the character after it, or by the first
            // character when '.' is last.
            for (int i=0; i<kbytes.length; ++i)
            {
                if (i%4==0) okbytes[j++]='-';
                if (kbytes[i]=='.')
                {
                    if (i<kbytes.length-1) okbytes[j++]=kbytes[i+1];
                    else okbytes[j++]=kbytes[0];
                }
                else okbytes[j++]=kbytes[i];
            }
            return Character.toString((char)firstChar) +
                Character.toString((char)secondChar) +
                Integer.toString(majorVersion) + Integer.toString(minorVersion)
                + Integer.toString(mc2Revision) + new String(okbytes,0,j);
        }
        return null;
    }
    
    /**
     * Uses the same validation, regrouping and prefix layout as generateMC2key, with its own hash
     * constants and the cfRevision digit.
     */
    public static String generateCFkey(String name)
    {
        if (name != null && name.length()>=4 &&
            name.indexOf('@')!=-1 && name.indexOf('.')!=-1)
        {
            double key = 0;
            byte []na = name.getBytes();
            for (int i=0; i<name.length(); i++)
                if (na[i]%2!=0)
                    key = (na[i] + key + 3.75123711352)
                        / na[i] * (i + 1.7755332211112234);
                else
                    key = (key + na[i]/16.753357121212755)
                        * na[i] + (i + 1.222331155771122);
            byte kbytes[] = Double.toString(key).getBytes();
            byte []okbytes = new byte[kbytes.length+10];
            int j = 0;
            for (int i=0; i<kbytes.length; ++i)
            {
                if (i%4==0) okbytes[j++]='-';
                if (kbytes[i]=='.')
                {
                    if (i<kbytes.length-1) okbytes[j++]=kbytes[i+1];
                    else okbytes[j++]=kbytes[0];
                }
                else okbytes[j++]=kbytes[i];
            }
            return Character.toString((char)firstChar) +
                Character.toString((char)secondChar) +
                Integer.toString(majorVersion) + Integer.toString(minorVersion)
                + Integer.toString(cfRevision) + new String(okbytes,0,j);
        }
        return null;
    }
    
    /**
     * Works like the other generators, except that the grouped part always has a fixed shape of 16
     * characters in four dash-led groups. When the double's text is shorter it is padded with '0',
     * and when it is longer it is cut off. The 26 bytes hold the 20 output characters.
     */
    public static String generateRkey(String name)
    {
        if (name != null && name.length()>=4 &&
            name.indexOf('@')!=-1 && name.indexOf('.')!=-1)
        {
            double key = 0;
            byte []na = name.getBytes();
            for (int i=0; i<name.length(); i++)
                if (na[i]%2!=0)
                    key = (na[i] + key + 7.49002933844855)
                        / na[i] * (i+1.3948448443329333);
                else
                    key = (key + na[i]/15.29777433388711)
                        * na[i] + (i + 1.3377733775553338);
            byte kbytes[] = Double.toString(key).getBytes();
            byte []okbytes = new byte[26];
            int j = 0;
            // Example: the text '123.5' gives '-1235-5000-0000-0000'. The '.' at index 3 takes the
            // '5' after it, and indexes 5 to 15 are padding.
            for (int i=0; i<16; ++i)
            {
                if (i%4==0)
                    okbytes[j++]='-';
                if (i>=kbytes.length)
                    okbytes[j++]='0';
                else if (kbytes[i]=='.')
                {
                    if (i<kbytes.length-1) okbytes[j++]=kbytes[i+1];
                    else okbytes[j++]=kbytes[0];
                }
                else okbytes[j++]=kbytes[i];
            }
            return Character.toString((char)firstChar) +
                Character.toString((char)secondChar) +
                Integer.toString(majorVersion) + Integer.toString(minorVersion)
                + Integer.toString(rRevision) + new String(okbytes,0,j);
        }
        return null;
    }
    
    /**
     * Uses the plainest hash: no added constants, a divisor of 16.0 and whole-number position
     * weights.
     */
    public static String generateMCkey(String name)
    {
        if (name != null && name.length()>=4 &&
            name.indexOf('@')!=-1 && name.indexOf('.')!=-1)
        {
            double key = 0;
            byte []na = name.getBytes();
            for (int i=0; i<name.length(); i++)
                if (na[i]%2!=0)
                    key = (na[i] + key) / na[i] * (i+1);
                else
                    key = (key + na[i]/16.0) * na[i] + (i + 1);
            byte kbytes[] = Double.toString(key).getBytes();
            byte []okbytes = new byte[kbytes.length+10];
            int j = 0;
            for (int i=0; i<kbytes.length; ++i)
            {
                if (i%4==0) okbytes[j++]='-';
                if (kbytes[i]=='.')
                {
                    if (i<kbytes.length-1) okbytes[j++]=kbytes[i+1];
                    else okbytes[j++]=kbytes[0];
                }
                else okbytes[j++]=kbytes[i];
            }
            return Character.toString((char)firstChar) +
                Character.toString((char)secondChar) +
                Integer.toString(majorVersion) + Integer.toString(minorVersion)
                + Integer.toString(revision) + new String(okbytes,0,j);
        }
        return null;
    }
    
    /**
     * Uses the same layout and shared revision digit as generateMCkey, with different hash
     * constants.
     */
    public static String generateMOkey(String name) {
        if (name != null && name.length()>=4 &&
            name.indexOf('@')!=-1 && name.indexOf('.')!=-1)
        {
            double key = 0;
            byte []na = name.getBytes();
            for (int i=0; i<name.length(); i++)
                if (na[i]%2!=0)
                    key = (na[i] + key + 0.785545432) / na[i] * (i + 1.542);
                else
                    key = (key + na[i]/16.5323221) * na[i] + (i+1.921452);
            byte kbytes[] = Double.toString(key).getBytes();
            byte []okbytes = new byte[kbytes.length+10];
            int j = 0;
            for (int i=0; i<kbytes.length; ++i)
            {
                if (i%4==0) okbytes[j++]='-';
                if (kbytes[i]=='.')
                {
                    if (i<kbytes.length-1) okbytes[j++]=kbytes[i+1];
                    else okbytes[j++]=kbytes[0];
                }
                else okbytes[j++]=kbytes[i];
            }
            return Character.toString((char)firstChar) +
                Character.toString((char)secondChar) +
                Integer.toString(majorVersion) + Integer.toString(minorVersion)
                + Integer.toString(revision) + new String(okbytes,0,j);
        }
        return null;
    }
    
    /**
     * Uses the same layout and shared revision digit as generateMCkey, with a third set of hash
     * constants.
     */
    public static String generateCOkey(String name) {
        if (name != null && name.length()>=4 &&
            name.indexOf('@')!=-1 && name.indexOf('.')!=-1)
        {
            double key = 0;
            byte []na = name.getBytes();
            for (int i=0; i<name.length(); i++)
                if (na[i]%2!=0)
                    key = (na[i] + key + 5.2000043432)
                        / na[i] * (i + 1.999999222298767);
                else
                    key = (key + na[i]/16.12123456789)
                        * na[i] + (i + 1.749311115);
            byte kbytes[] = Double.toString(key).getBytes();
            byte []okbytes = new byte[kbytes.length+10];
            int j = 0;
            for (int i=0; i<kbytes.length; ++i)
            {
                if (i%4==0) okbytes[j++]='-';
                if (kbytes[i]=='.')
                {
                    if (i<kbytes.length-1) okbytes[j++]=kbytes[i+1];
                    else okbytes[j++]=kbytes[0];
                }
                else okbytes[j++]=kbytes[i];
            }
            return Character.toString((char)firstChar) +
                Character.toString((char)secondChar) +
                Integer.toString(majorVersion) + Integer.toString(minorVersion)
                + Integer.toString(revision) + new String(okbytes,0,j);
        }
        return null;
    }
    
    /**
     * Returns the licence count the key carries, or 0 when it does not match. The expected key is
     * regenerated from the name, and the count is read as the first positive field difference
     * between the supplied key and the expected one. That count is then added back into the
     * expected key, and the supplied key must equal the result exactly. A key identical to the
     * generated one yields 0, since the count read is 0 and adding 0 leaves the expected key
     * unchanged.
     */
    public static int verifyMC2key(String name, String key)
    {
        if (checkBad(name,key))
            return 0;
        String my_key = generateMC2key(name);
        int nl = numberOfLicenses(key,my_key);
        String my_key2 = postM2(my_key,nl);
        if (my_key!=null && my_key2!=null && my_key2.compareTo(key)==0)
            return nl;
        return 0;
    }
    
    /**
     * CF, R, MC, MO and CO keys carry no count, so the supplied key must equal the regenerated key
     * exactly. A name the generator rejects gives false.
     */
    public static boolean verifyCFkey(String name, String key)
    {
        if (checkBad(name,key))
            return false;
        String my_key = generateCFkey(name);
        if (my_key!=null)
            return (my_key.compareTo(key)==0);
        return false;
    }
    
    public static boolean verifyRkey(String name, String key)
    {
        if (checkBad(name,key))
            return false;
        String my_key = generateRkey(name);
        if (my_key!=null)
            return (my_key.compareTo(key)==0);
        return false;
    }
    
    public static boolean verifyMCkey(String name, String key)
    {
        if (checkBad(name,key))
            return false;
        String my_key = generateMCkey(name);
        if (my_key!=null)
            return (my_key.compareTo(key)==0);
        return false;
    }
    
    public static boolean verifyMOkey(String name, String key)
    {
        if (checkBad(name,key))
            return false;
        String my_key = generateMOkey(name);
        if (my_key!=null)
            return (my_key.compareTo(key)==0);
        return false;
    }
    
    public static boolean verifyCOkey(String name, String key)
    {
        if (checkBad(name,key))
            return false;
        String my_key = generateCOkey(name);
        if (my_key!=null)
            return (my_key.compareTo(key)==0);
        return false;
    }

    /**
     * Pairs a string with its length, using -1 for null. set keeps the two in step, and equals and
     * hashCode both use the pair.
     */
    static class BadSN
    {
        private String s;
        private int i;

        public BadSN() { }

        public BadSN(String s)
        {
            this.set(s);
        }

        public void set(String s)
        {
            this.s=s;
            this.i=(s==null)?-1:s.length();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final BadSN other = (BadSN) obj;
            if ((this.s == null) ? (other.s != null) : !this.s.equals(other.s))
            {
                return false;
            }
            if (this.i != other.i)
            {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 67 * hash + (this.s != null ? this.s.hashCode() : 0);
            hash = 67 * hash + this.i;
            return hash;
        }
    }
}
