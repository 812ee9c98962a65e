package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.Callable;

/** A scheduled unit of work that computes a result. */
public interface ResultTask extends Callable<Object> {
}
