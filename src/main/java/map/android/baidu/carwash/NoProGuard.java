package map.android.baidu.carwash;

/**
 * Marker interface: classes that implement it (the host loads WashEntity by name) keep their names
 * when the code is shrunk or obfuscated.
 */
public interface NoProGuard {
}
