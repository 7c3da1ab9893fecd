/*
 * Declares seeded per-character encryption and decryption, and seed derivation from a key string.
 */
package braranex.enc;

public interface EncryptionAlgorithm {
	
    public char getEncryptedChar(char myNonEncryptedChar, int seed);
    public char getDecryptedChar(char myEncryptedChar, int seed);
    public int getSeed(String myKey, int seedNum);
}
