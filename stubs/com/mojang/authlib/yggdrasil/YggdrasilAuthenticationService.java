// Stand-in for authlib's service for Mojang's sign-in and profile servers; authlib can't be had
// here and those servers aren't reached: every profile look-up answers "not found".
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfileRepository;
import java.net.Proxy;

public class YggdrasilAuthenticationService {
    private final Proxy proxy;

    public YggdrasilAuthenticationService(Proxy proxy) {
        this.proxy = proxy;
    }

    public GameProfileRepository createProfileRepository() {
        return (names, callback) -> {
            for (String name : names) {
                callback.onProfileLookupFailed(name, new ProfileNotFoundException("Profile not found: " + name));
            }
        };
    }
}
