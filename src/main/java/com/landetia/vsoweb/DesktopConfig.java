/*
 * Wires the persistence of the desktop service: a JDBC data source built from the jdbc.url,
 * jdbc.user and jdbc.password properties, a Hibernate session factory over it that maps the entity
 * classes of the component package, and a Hibernate transaction manager on that factory. Spring
 * hands each bean to the next by parameter type, so the scanned services and DAOs all run their
 * transactions on this one session factory.
 */
package com.landetia.vsoweb;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Starts the desktop service: {@code new AnnotationConfigApplicationContext(DesktopConfig.class)}. The database is
 * set in desktop.properties.
 */
@Configuration
@ComponentScan("com.landetia")
@EnableTransactionManagement
@PropertySource("classpath:desktop.properties")
public class DesktopConfig {

    @Bean
    public DataSource dataSource(Environment environment) {
        // getRequiredProperty makes the context fail at start when any of the three keys is
        // missing from desktop.properties.
        return new DriverManagerDataSource(environment.getRequiredProperty("jdbc.url"), environment.getRequiredProperty("jdbc.user"),
                environment.getRequiredProperty("jdbc.password"));
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
        final LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(dataSource);
        sessionFactory.setPackagesToScan("com.landetia.vsoweb.client.model.component");
        final Properties hibernateProperties = new Properties();
        // With update, Hibernate creates or alters tables at start to match the entities, without
        // dropping tables or columns.
        hibernateProperties.setProperty("hibernate.hbm2ddl.auto", "update");
        sessionFactory.setHibernateProperties(hibernateProperties);
        return sessionFactory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        return new HibernateTransactionManager(sessionFactory);
    }
}
