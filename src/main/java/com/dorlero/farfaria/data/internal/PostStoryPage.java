package com.dorlero.farfaria.data.internal;

import com.dorlero.farfaria.analytics.SubscriptionManager;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.Story;

/**
 * The end-of-book entry of the reader, showing the finished story and its recommendations.
 */
public class PostStoryPage implements PageId {
    private final Story story;

    public PostStoryPage(Story story, SubscriptionManager subscriptionManager) {
        this.story = story;
    }

    public Book getStory() {
        return story;
    }
}
