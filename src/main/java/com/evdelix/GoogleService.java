package com.evdelix;

/**
 * The service layer between BaseService and WeQ4UService.
 */
public class GoogleService extends BaseService {
}
