package ir.tapsell.tapsellvideosdk;

/**
 * Marks a class whose names must survive obfuscation, since the host app calls it by name.
 */
public interface NoProguard {
}
