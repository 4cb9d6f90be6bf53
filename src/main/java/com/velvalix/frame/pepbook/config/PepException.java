package com.velvalix.frame.pepbook.config;

/**
 * pep SDK 相关异常
 */

public class PepException extends Exception {

}
