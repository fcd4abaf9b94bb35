package com.garrotix.widgets;

/**
 * Update service for the widgets of ExampleAppWidgetProvider1; same work as UpdateWidgetService.
 */
public class UpdateWidgetService1 extends UpdateWidgetService {
}
