package com.quavoria.main.feedreader;

/**
 * The public feed shown on the launcher before login. It is the featured home feed under the
 * name the onboarding screen uses; row actions there lead to login.
 */
public class OnboardingFeedFragment extends FeaturedFeedFragment
{
}
