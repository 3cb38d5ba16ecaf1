package com.elnovex.utils;

public final class R {	
}
