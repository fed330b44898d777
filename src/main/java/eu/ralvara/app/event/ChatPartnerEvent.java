package eu.ralvara.app.event;

import eu.ralvara.common.model.Partner;

/**
 * Posted on the EventBus: the chat partner the service answered.
 */
public class ChatPartnerEvent {

    private final Partner partner;

    public ChatPartnerEvent(Partner partner) {
        this.partner = partner;
    }

    public Partner getPartner() {
        return partner;
    }
}
