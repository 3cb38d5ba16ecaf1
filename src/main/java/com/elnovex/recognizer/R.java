package com.elnovex.recognizer;

final public class R {
}
