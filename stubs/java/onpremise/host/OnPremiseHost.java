package onpremise.host;

import com.zoho.dre.onpremise.opinterface.OnPremiseInterface;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Stand-in for the on-premise host program. System properties: onpremise.zuid, the current user (default 1);
 * onpremise.networkEncryption (default false). It signs nobody in, keeps data unencrypted, gives no CSRF handler.
 */
public class OnPremiseHost implements OnPremiseInterface {

    private final KeyPair keyPair;

    public OnPremiseHost() throws GeneralSecurityException {
        keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public Long getOnpremiseSpace() {
        return 1L;
    }

    public String getOnpremiseDomainName() {
        return "localhost";
    }

    public Long getOnpremiseCurrentUserZuId() {
        return Long.getLong("onpremise.zuid", 1L);
    }

    public String getUserDisplayName(Long zuid) {
        return "User " + zuid;
    }

    public JSONObject isValidUser(String username, String password, JSONObject headers) {
        return new JSONObject().put("isValidUser", false);
    }

    public String decrypt(String str) {
        return str;
    }

    public String encrypt(String str) {
        return str;
    }

    public JSONObject getDependencies(HttpServletRequest request) {
        JSONObject dependencies = new JSONObject().put("maskSensitiveData", true);
        if (networkEncryptionNeeded()) {
            String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
            dependencies.put("encryptionDependency", new JSONObject().put("publicKey", publicKey));
        }
        return dependencies;
    }

    public JSONObject getCSRFTokenHandler(HttpServletRequest request) {
        return new JSONObject();
    }

    public String sensitiveDataEncrypt(String str) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes(StandardCharsets.UTF_8)));
    }

    public String sensitiveDataDecrypt(String str) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(str)), StandardCharsets.UTF_8);
    }

    /** RSA-OAEP with SHA-256 and MGF1-SHA-256, as Web Crypto does it. */
    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? keyPair.getPublic() : keyPair.getPrivate(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher;
    }

    public boolean dbEncryptionNeeded() {
        return false;
    }

    public boolean networkEncryptionNeeded() {
        return Boolean.getBoolean("onpremise.networkEncryption");
    }
}
