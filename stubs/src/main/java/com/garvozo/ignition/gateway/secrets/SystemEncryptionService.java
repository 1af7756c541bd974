// Stand-in for the platform's system encryption service: AES-GCM with a key file the gateway keeps in its data folder. Written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.secrets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

public class SystemEncryptionService {
    private final SecretKey key;

    /** Reads the key from the file, or creates the file with a new key. */
    public SystemEncryptionService(Path keyFile) throws IOException {
        try {
            if (!Files.exists(keyFile)) {
                KeyGenerator gen = KeyGenerator.getInstance("AES");
                gen.init(256);
                Files.createDirectories(keyFile.toAbsolutePath().getParent());
                Files.write(keyFile, gen.generateKey().getEncoded());
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        key = new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
    }

    public JsonElement encryptToJson(Plaintext plaintext) throws SystemEncryptionServiceException {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            JsonObject json = new JsonObject();
            json.addProperty("iv", Base64.getEncoder().encodeToString(iv));
            json.addProperty("ciphertext", Base64.getEncoder().encodeToString(c.doFinal(plaintext.getBytes())));
            return json;
        } catch (GeneralSecurityException e) {
            throw new SystemEncryptionServiceException("Encryption failed", e);
        }
    }

    public Plaintext decryptFromJson(JsonElement json) throws SystemEncryptionServiceException {
        try {
            JsonObject o = json.getAsJsonObject();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, Base64.getDecoder().decode(o.get("iv").getAsString())));
            return new Plaintext(c.doFinal(Base64.getDecoder().decode(o.get("ciphertext").getAsString())));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SystemEncryptionServiceException("Decryption failed", e);
        }
    }
}
