package io.bitbucket.avalanchelaboratory.async.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Enables @Async and gives ModuleMessageService the executor it names, so each request polls for
 * its reply on a pool thread while the caller holds the future.
 */
@Configuration
@EnableAsync
public class AsyncConfig {

    @Bean
    public ThreadPoolTaskExecutor rabbitMessagingAsyncThreadExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The queue only fills once all core threads are busy, so the core size is how many
        // requests poll at once.
        executor.setCorePoolSize(20);
        // Pool threads are named rabbitMessaging-1, rabbitMessaging-2 and so on.
        executor.setThreadNamePrefix("rabbitMessaging-");
        return executor;
    }
}
