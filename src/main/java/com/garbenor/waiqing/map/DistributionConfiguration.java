package com.garbenor.waiqing.map;

public class DistributionConfiguration<T> {
}
