package com.wellario.modules.loginregister;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginRegisterUtilTest {
    @Test
    public void hashIsMd5OfTheBase64OfThePassword() {
        // Base64("password") = "cGFzc3dvcmQ="; md5sum of that, worked out with the shell tools
        assertEquals("0b8b946432f1ac91f0b07bd5f8df6587", LoginRegisterUtil.computeHash("password"));
    }
}
