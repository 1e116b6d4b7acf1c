package com.elvalio.revetwofa.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptLib {

    // cipher mode
    private enum EncryptMode {
        ENCRYPT, DECRYPT
    };

    // cipher to be used for encryption and decryption
    private Cipher _cx;

    // encryption key and initialization vector
    private byte[] _key, _iv;

    CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // initialize the cipher with transformation AES/CBC/PKCS5Padding
        _cx = Cipher.getInstance("AES/CBC/PKCS5Padding");
        _key = new byte[32]; // 256 bit key space
        _iv = new byte[16]; // 128 bit IV
    }

    /**
     *
     * @param inputText
     *            Text to be encrypted or decrypted
     * @param encryptionKey
     *            Encryption key to used for encryption / decryption
     * @param mode
     *            specify the mode encryption / decryption
     * @param initVector
     *            Initialization vector
     * @return encrypted (hex) or decrypted text based on the mode
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private String encryptDecrypt(String inputText, String encryptionKey,
                                  EncryptMode mode, String initVector)
            throws UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {

        String out = "";// output string

        int len = encryptionKey.getBytes("UTF-8").length; // length of the key provided as parameter
        if (encryptionKey.getBytes("UTF-8").length > _key.length)
            len = _key.length;

        int ivlen = initVector.getBytes("UTF-8").length;

        if (initVector.getBytes("UTF-8").length > _iv.length)
            ivlen = _iv.length;

        Arrays.fill(_key, (byte) 0);
        Arrays.fill(_iv, (byte) 0);
        System.arraycopy(encryptionKey.getBytes("UTF-8"), 0, _key, 0, len);
        System.arraycopy(initVector.getBytes("UTF-8"), 0, _iv, 0, ivlen);

        SecretKeySpec newKey = new SecretKeySpec(_key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(_iv);

        if (mode.equals(EncryptMode.ENCRYPT)) {
            // Start the encryption engine
            _cx.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

            byte[] results = _cx.doFinal(inputText.getBytes("UTF-8"));
            // String HEX encoding of the bytes
            String lHex;
            StringBuilder lStr = new StringBuilder();
            for (byte lByte : results) {
                lHex = Integer.toHexString(lByte & 0xFF);
                while (lHex.length() < 2) {
                    lHex = "0" + lHex;
                }

                lStr.append(lHex);
            }
            out = lStr.toString();
        }
        if (mode.equals(EncryptMode.DECRYPT)) {
             //Used for decryption
            _cx.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

            byte[] decodedValue = hexStringToByteArray(inputText);


            byte[] decryptedVal = _cx.doFinal(decodedValue);

            out =  new String(decryptedVal);
        }

        return out;
    }

    private String encryptDecryptForSalt(String inputText, SecretKeySpec encryptionKey,
                                  EncryptMode mode, String initVector)
            throws UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {

        String out = "";// output string



        int ivlen = initVector.getBytes("UTF-8").length;

        if (initVector.getBytes("UTF-8").length > _iv.length)
            ivlen = _iv.length;

        Arrays.fill(_iv, (byte) 0);
        System.arraycopy(initVector.getBytes("UTF-8"), 0, _iv, 0, ivlen);

        SecretKeySpec newKey = encryptionKey;
        IvParameterSpec ivSpec = new IvParameterSpec(_iv);



        if (mode.equals(EncryptMode.ENCRYPT)) {
            // Start the encryption engine
            _cx.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

            byte[] results = _cx.doFinal(inputText.getBytes("UTF-8"));
            // String HEX encoding of the bytes
            String lHex;
            StringBuilder lStr = new StringBuilder();
            for (byte lByte : results) {
                lHex = Integer.toHexString(lByte & 0xFF);
                while (lHex.length() < 2) {
                    lHex = "0" + lHex;
                }

                lStr.append(lHex);
            }
            out = lStr.toString();
        }
        if (mode.equals(EncryptMode.DECRYPT)) {
            //Used for decryption
            _cx.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

            byte[] decodedValue = hexStringToByteArray(inputText);


            byte[] decryptedVal = _cx.doFinal(decodedValue);

            out =  new String(decryptedVal);
        }

        return out;
    }

    /**
     *
     * @param s
     *            Hex string to be translated to bytes
     * @return byte[] of input string
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException exc) {
            exc.printStackTrace();
            return "";
        }
    }

    /**
     *
     * @param inputText
     *            Text to be encrypted or decrypted
     * @param encryptionKey
     *            Encryption key to used for encryption / decryption
     * @return encrypted value
     * @throws IllegalBlockSizeException
     * @throws UnsupportedEncodingException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     */
    public String encrypt(String inputText, String encryptionKey, String iv)
            throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        return encryptDecrypt(inputText, encryptionKey, EncryptMode.ENCRYPT, iv);
    }

    public static String SHA256 (String text, int len) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes("UTF-8"));
        byte[] digest = md.digest();

        StringBuffer sb = new StringBuffer();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }

        return len > sb.toString().length()?sb.toString():sb.toString().substring(0,len);
    }


    /**
     *
     * @param inputText
     *            Text to be encrypted or decrypted
     * @param encryptionKey
     *            Encryption key to used for encryption / decryption
     * @return decrypted value
     * @throws IllegalBlockSizeException
     * @throws UnsupportedEncodingException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     */
    public String decrypt(String inputText, String encryptionKey, String iv)
            throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        return encryptDecrypt(inputText, encryptionKey, EncryptMode.DECRYPT, iv);
    }

    public String encrypt_Salt(String inputText, SecretKeySpec encryptionKey, String iv)
            throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        return encryptDecryptForSalt(inputText, encryptionKey, EncryptMode.ENCRYPT, iv);
    }


    public String decrypt_Salt(String inputText, SecretKeySpec encryptionKey, String iv)
            throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        return encryptDecryptForSalt(inputText, encryptionKey, EncryptMode.DECRYPT, iv);
    }



    public static String generateRandomIV(int len){
        SecureRandom ranGen = new SecureRandom();
        byte[] aesKey = new byte[16];
        ranGen.nextBytes(aesKey);
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < aesKey.length; i++) {
            String hex = String.format("%02x", aesKey[i]);
            hexString.append(hex);
        }

        return len > hexString.toString().length()?hexString.toString():hexString.toString().substring(0,len);
    }

}
