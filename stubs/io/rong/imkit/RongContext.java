// Stand-in for the RongCloud IM SDK (io.rong.imkit.RongContext): the kit's context with its event bus, the registered
// message providers (one per MessageContent class, named by @ProviderTag), the input providers and the summaries they give.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.HashMap;
import java.util.Map;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.LocationMessageItemProvider;
import io.rong.imkit.widget.provider.TextInputProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.DiscussionNotificationMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.VoiceMessage;

public class RongContext extends ContextWrapper {
	private static RongContext sInstance;

	private final EventBus eventBus = new EventBus();
	private final Map<Class<?>, IContainerItemProvider.MessageProvider<?>> templates = new HashMap<Class<?>, IContainerItemProvider.MessageProvider<?>>();
	private final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> extendProviders = new HashMap<Conversation.ConversationType, InputProvider.ExtendProvider[]>();
	private InputProvider primaryInputProvider;

	private RongContext(Context base) {
		super(base);
	}

	/** Made once per application; the default text, picture and place providers stand until the app registers its own. */
	static void init(Context context) {
		Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
		if (sInstance == null || sInstance.getBaseContext() != app) {
			sInstance = new RongContext(app);
			sInstance.primaryInputProvider = new TextInputProvider(sInstance);
			sInstance.registerMessageTemplate(new TextMessageItemProvider());
			sInstance.registerMessageTemplate(new ImageMessageItemProvider());
			sInstance.registerMessageTemplate(new LocationMessageItemProvider());
		}
	}

	public static RongContext getInstance() {
		return sInstance;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public InputProvider getPrimaryInputProvider() {
		return primaryInputProvider;
	}

	void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
		ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
		templates.put(tag.messageContent(), provider);
	}

	/** The provider registered for a content's class, or null. */
	public IContainerItemProvider.MessageProvider<MessageContent> getMessageTemplate(Class<?> type) {
		@SuppressWarnings("unchecked")
		IContainerItemProvider.MessageProvider<MessageContent> provider = (IContainerItemProvider.MessageProvider<MessageContent>) templates.get(type);
		return provider;
	}

	void setExtendProviders(Conversation.ConversationType type, InputProvider.ExtendProvider[] providers) {
		extendProviders.put(type, providers);
	}

	public InputProvider.ExtendProvider[] getExtendProviders(Conversation.ConversationType type) {
		InputProvider.ExtendProvider[] providers = extendProviders.get(type);
		return providers == null ? new InputProvider.ExtendProvider[0] : providers;
	}

	/** One line for a content in the conversation list: its provider's summary, else a word for its kind. */
	public Spannable getSummary(MessageContent content) {
		IContainerItemProvider.MessageProvider<MessageContent> provider = getMessageTemplate(content.getClass());
		if (provider != null) {
			try {
				Spannable summary = provider.getContentSummary(content);
				if (summary != null)
					return summary;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String text;
		if (content instanceof VoiceMessage)
			text = getString(R.string.rc_message_content_voice);
		else if (content instanceof InformationNotificationMessage)
			text = ((InformationNotificationMessage) content).getMessage();
		else if (content instanceof DiscussionNotificationMessage)
			text = getString(R.string.rc_message_content_discussion_notification);
		else
			text = "";
		return new SpannableString(text == null ? "" : text);
	}
}
