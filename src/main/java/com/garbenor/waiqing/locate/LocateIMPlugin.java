package com.garbenor.waiqing.locate;

public class LocateIMPlugin {
}
