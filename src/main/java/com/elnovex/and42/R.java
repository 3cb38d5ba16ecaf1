package com.elnovex.and42;

public final class R {
}
